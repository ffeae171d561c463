/*
 * Adapter that turns parallel lists of category names, photo URLs and ebook counts into grid
 * cells, one cell per shown name. The names double as the filterable data: ItemFilter puts a
 * narrowed list of the same String objects into filteredData, which getCount and getItem read.
 * getView finds each shown name back in itemname by identity to pick the matching photo and count.
 * All lists passed in must have the same length and order, since one index reads all of them.
 */
package com.fenmetia.taphao;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class KBCatsAdapter extends ArrayAdapter<String> implements Filterable {
    private final Activity context;
    /**
     * itemname, imageUrls and ebooks keep the caller's lists by reference, so index i in each
     * describes the same category.
     */
    private final ArrayList<String> itemname;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> ebooks;
    private LayoutInflater mInflater;



    /**
     * originalData stays itemname; filteredData starts as the same list and is replaced by each
     * filter result.
     */
    private List<String> originalData = null;
    private List<String> filteredData = null;

    private ItemFilter mFilter = new ItemFilter();

    public KBCatsAdapter(Activity context,
                      ArrayList<String> itemname, ArrayList<String> imageUrls, ArrayList<String> description,ArrayList<String> eBooks) {
        // The rows are the names; getCount reads filteredData, which is itemname until a filter runs.
        super(context, R.layout.mylist, itemname);

        this.context=context;
        this.itemname=itemname;
        this.imageUrls=imageUrls;
        this.ebooks=eBooks;
        originalData=filteredData=itemname;
    }

    /**
     * Counts only the rows that passed the last filter, or every name before any filter runs.
     */
    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public String getItem(int position) {
        return filteredData.get(position);
    }

    public View getView(final int row, View view, ViewGroup parent) {
        // filteredData holds the very String objects of itemname, so the row's index in the other
        // lists is where that object stands in itemname.
        int position = 0;
        while (itemname.get(position) != filteredData.get(row)) position++;
        LayoutInflater inflater=context.getLayoutInflater();
        View rowView=inflater.inflate(R.layout.kb_categories_main, null,true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView ebooksText = (TextView) rowView.findViewById(R.id.txteBooks);


        final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        txtTitle.setText(itemname.get(position));
        // A value of "1" gives the singular label and "0" gives "No eBooks"; any other value is
        // shown with " ebooks" added, for example "5" gives "5 ebooks". Both checks trim spaces.
        ebooksText.setText((ebooks.get(position).trim().equals("1"))?
                "1 ebook":
                (ebooks.get(position).trim().equals("0")?"No eBooks":ebooks.get(position)+" ebooks"));
        try {
            // The URL is decoded again here, after the activity decoded it once when building the
            // list; the placeholder shows until loading ends.
            Glide.with(context).load(URLDecoder.decode(imageUrls.get(position),"UTF-8")).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // On a load failure the market_stand drawable is loaded in place of the photo.
                    Glide.with(context)
                            .load(R.drawable.market_stand)
                            .into(imageView);
                    // Returning false lets Glide carry on with its normal handling instead of
                    // marking the event consumed.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    Log.d("IMAGE RESOURCE READY","Sometimes the image is not loaded and this text is not displayed");
                    imageView.setImageDrawable(resource);
                    return false;
                }
            }).placeholder(R.drawable.market_stand).into(imageView);

        }
        catch(UnsupportedEncodingException e){e.printStackTrace();}

        return rowView;

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // toString is called on the constraint, so it must not be null; both sides are
            // lower-cased so matching ignores case, for example sci keeps Science and Computer
            // Science.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            // An empty constraint matches every name, since every string contains the empty
            // string, so the full list comes back as a new list.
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
            // Runs on the UI thread after filtering; swapping the list and then notifying makes
            // the grid query getCount and getView again.
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }
}
