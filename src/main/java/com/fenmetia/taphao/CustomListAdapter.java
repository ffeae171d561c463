/*
 * Draws one product row per call by reading the same position from eight parallel lists given at
 * construction. The adapter keeps those lists as passed rather than copying them. Its row count
 * comes from itemname alone, so every other list must hold at least as many entries, or drawing
 * that row throws IndexOutOfBoundsException. Each row's photo is fetched by Glide into the row's
 * icon.
 */
package com.fenmetia.taphao;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Product rows (mylist); row i takes index i of each list, so the lists must be the same length.
 */
public class CustomListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> itemname;
    private final ArrayList<String> prices_;
    private final ArrayList<String> category_;
    private final ArrayList<String> location_;
    private final ArrayList<String> imageUrls;
    private final ArrayList<String> times;
    private final ArrayList<String> ratings;

    public CustomListAdapter(Activity context, ArrayList<String> itemname, ArrayList<String> prices, ArrayList<String> categories,
                             ArrayList<String> locations, ArrayList<String> imageUrls, ArrayList<String> timings, ArrayList<String> ratings) {
        // Passing itemname to ArrayAdapter makes getCount() its size, so three names give three
        // rows whatever the other lists hold.
        super(context, R.layout.mylist, itemname);

        this.context = context;
        this.itemname = itemname;
        this.prices_ = prices;
        this.category_ = categories;
        this.location_ = locations;
        this.imageUrls = imageUrls;
        this.times = timings;
        this.ratings = ratings;
    }

    /**
     * Each call inflates a fresh mylist row and fills it from index position. The location line
     * joins category and location, so "Fruit" and "Nairobi" show as "Fruit, Nairobi". The rating
     * string must parse as a float: "4.5" gives four and a half stars, while a non-numeric value
     * throws NumberFormatException.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.mylist, null, true);

        ((TextView) rowView.findViewById(R.id.txtTitle)).setText(itemname.get(position));
        ((TextView) rowView.findViewById(R.id.lblPrice)).setText(prices_.get(position));
        ((TextView) rowView.findViewById(R.id.lblLocation)).setText(category_.get(position) + ", " + location_.get(position));
        ((TextView) rowView.findViewById(R.id.txtTime)).setText(times.get(position));
        ((RatingBar) rowView.findViewById(R.id.rtProduct)).setRating(Float.parseFloat(ratings.get(position)));

        // The market_stand drawable shows while the image loads and stays in place if the URL
        // cannot be loaded.
        Glide.with(context).load(imageUrls.get(position))
                .placeholder(R.drawable.market_stand)
                .error(R.drawable.market_stand)
                .into((ImageView) rowView.findViewById(R.id.icon));

        return rowView;
    }
}
