/*
 * Adapter that builds knowledge-base list rows showing a title, time, price and photo, from
 * parallel lists passed by the caller. Only the titles are filtered: ItemFilter puts the matching
 * title objects into filteredData. getView finds each of them in itemname by identity and reads
 * the time, price and photo at that index. Every list must match itemname in length and order.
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

public class KBListAdapter extends ArrayAdapter<String> implements Filterable {
    private final Activity context;
    private final ArrayList<String> itemname;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> location_;
    private final ArrayList<String> category_;
    private final ArrayList<String> prices_;
    private final ArrayList<String> times;
    private LayoutInflater mInflater;



    private List<String> originalData = null;
    private List<String> filteredData = null;

    private ItemFilter mFilter = new ItemFilter();

    /**
     * Argument order is names, prices, categories, locations, image URLs, timings; swapping two of
     * these same-typed lists still compiles but shows the wrong field in each row.
     */
    public KBListAdapter(Activity context,
                      ArrayList<String> itemname, ArrayList<String> prices,ArrayList<String> categories, ArrayList<String> locations, ArrayList<String> imageUrls, ArrayList<String> timings) {
        super(context, R.layout.mylist, itemname);

        this.context=context;
        this.itemname=itemname;
        this.imageUrls=imageUrls;
        this.location_=locations;
        this.category_=categories;
        this.prices_=prices;
        this.times=timings;
        // Both references start on itemname; a filter later replaces only filteredData, so
        // originalData keeps the full title list.
        originalData=filteredData=itemname;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    /**
     * Positions here index the filtered list, so after filtering position 0 is the first match,
     * not the first title.
     */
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
        // The kb_list layout holds the title, time, price and icon views looked up below.
        View rowView=inflater.inflate(R.layout.kb_list, null,true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);

        final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView timeStamp = (TextView) rowView.findViewById(R.id.txtTime);
        TextView priceView = (TextView) rowView.findViewById(R.id.lblPrice);


        txtTitle.setText(itemname.get(position));
        // Time and price strings are shown as given, with no formatting.
        timeStamp.setText(times.get(position));
        priceView.setText(prices_.get(position));

        try {
            // The URL is URL-decoded with UTF-8 before loading; the placeholder shows while the
            // request runs.
            Glide.with(context).load(URLDecoder.decode(imageUrls.get(position),"UTF-8")).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // If the load fails, the market_stand drawable replaces the photo.
                    Glide.with(context)
                            .load(R.drawable.market_stand)
                            .into(imageView);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    Log.d("IMAGE RESOURCE READY","Sometimes the image is not loaded and this text is not displayed");
                    imageView.setImageDrawable(resource);
                    // Returning false leaves the event unconsumed, so Glide goes on with its
                    // default handling.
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

    /**
     * Case-insensitive substring filter over originalData; the result goes into filteredData,
     * which getCount, getItem and getView read.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // toString is called on the constraint, so it must not be null; lower-casing both
            // sides makes a search for PRI match a title such as Price list.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<String> list = originalData;

            int count = list.size();
            // The capacity is the full count, the most a result can hold; an empty constraint
            // keeps every title.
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
            // Called on the UI thread with the worker's result; the new list replaces
            // filteredData, and the notify makes the list redraw with only the matches.
            filteredData = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }
}
