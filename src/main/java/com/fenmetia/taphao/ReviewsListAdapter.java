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

    private List<Integer> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public ReviewsListAdapter(Activity context, ArrayList<String> time, ArrayList<String> rate, ArrayList<String> comm) {
        // The adapter's item count comes from the comments list, or from the filter's result once
        // one is published, which limits which positions getView is asked for.
        super(context, R.layout.product_review_card, comm);
        this.context = context;
        this.times = time;
        this.rating = rate;
        this.comment = comm;
        this.originalData = comm;
    }
    @Override
    public int getCount() {
        return filteredData == null ? comment.size() : filteredData.size();
    }
    @Override
    public String getItem(int position) {
        return comment.get(filteredData == null ? position : filteredData.get(position));
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Once filtered, the row shows the review whose index the filter kept.
        int index = filteredData == null ? position : filteredData.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.product_review_card, null, true);

        TextView commentView = (TextView)  rowView.findViewById(R.id.lblCommentReview);
        TextView timeView = (TextView)  rowView.findViewById(R.id.lblTimeReview);
        RatingBar ratingBar = (RatingBar) rowView.findViewById(R.id.rtReview);

        commentView.setText(comment.get(index));
        timeView.setText(times.get(index));
        // Each rating string must parse as a float; a non-numeric value throws
        // NumberFormatException.
        ratingBar.setRating(Float.parseFloat(rating.get(index)));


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

            // originalData is the comments list the adapter was built with; the indices of the
            // matching comments are kept, so times and ratings stay with their comment.
            List<String> list = originalData;

            int count = list.size();
            final ArrayList<Integer> nlist = new ArrayList<Integer>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(i);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // getCount, getItem and getView read filteredData from now on.
            filteredData = (ArrayList<Integer>) results.values;
            notifyDataSetChanged();
        }

    }


}
