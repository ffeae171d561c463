package com.fenmetia.taphao;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one review card per comment. The times and rating lists are read at the same index as
 * comments, so all three must be the same length.
 */
public class ReviewsListAdapter extends ArrayAdapter<String> implements Filterable{
    private final Activity context;
    private final ArrayList<String> times;
    private final ArrayList<String> rating;
    private final ArrayList<String> comment;
    private LayoutInflater mInflater;
    private List<String> originalData = null;

    private List<String> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public ReviewsListAdapter(Activity context, ArrayList<String> time, ArrayList<String> rate, ArrayList<String> comm) {
        // The adapter's item count comes from the comments list, which limits which positions
        // getView is asked for.
        super(context, R.layout.product_review_card, comm);
        this.context = context;
        this.times = time;
        this.rating = rate;
        this.comment = comm;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.product_review_card, null, true);

        TextView commentView = (TextView)  rowView.findViewById(R.id.lblCommentReview);
        TextView timeView = (TextView)  rowView.findViewById(R.id.lblTimeReview);
        RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.rtReview);

        commentView.setText(comment.get(position));
        timeView.setText(times.get(position));
        // Each rating string must parse as a float; a non-numeric value throws
        // NumberFormatException.
        ratingBar.setRating(Float.parseFloat(rating.get(position)));


        return rowView;

    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }


    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching ignores case because both the constraint and each item are lower-cased.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // originalData is only ever assigned null in the shown code, so list.size() here
            // depends on it being set first.
            List<String> list = originalData;

            int count = list.size();
            final ArrayList<String> nlist = new ArrayList<String>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only filteredData is updated; getView still reads from the comments list.
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }


}
