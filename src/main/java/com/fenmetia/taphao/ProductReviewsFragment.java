/*
 * Shows and collects reviews for one product, whose id arrives in the fragment arguments under
 * "product". onCreateView reads that id and the stored client, wires the rate button and starts
 * the review-list request. Both the list request and the rating request return to the single
 * processFinish, which tells them apart by tag. A successful rating clears the comment and calls
 * getReviews again, so the list is reloaded.
 */
package com.fenmetia.taphao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Reviews" tab of ViewHouse: lists the product's reviews ("get_reviews") and lets the client
 * rate it ("rate_product"), after which the list is loaded again.
 */
public class ProductReviewsFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    String product, client_id;
    ListView list;
    RatingBar rtRateProduct;
    EditText txtComment;
    Button btnRateProductView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_reviews, container, false);
        // The creator must set arguments holding "product"; if none are set, getArguments()
        // returns null and this line throws.
        product = getArguments().getString("product");
        lib = new Jawnie_Lib(getContext());
        // The client id is read each time the view is created; "NONE" means no client has signed
        // in.
        client_id = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("client_id", "NONE");

        list = (ListView) view.findViewById(R.id.list);
        rtRateProduct = (RatingBar) view.findViewById(R.id.rtRateProduct);
        txtComment = (EditText) view.findViewById(R.id.txtCommentReview);
        btnRateProductView = (Button) view.findViewById(R.id.btnRateProductView);

        btnRateProductView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A client who has not signed in is sent to Login instead of rating, and this
                // screen stays underneath.
                if (client_id.equals("NONE")) {
                    startActivity(new Intent(getActivity(), Login.class));
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("product", product);
                params.put("client", client_id);
                // getRating returns a float, so four stars are sent as "4.0" and three and a half
                // as "3.5".
                params.put("rating", String.valueOf(rtRateProduct.getRating()));
                // The comment may be empty; only the rating bar has to have a value.
                params.put("comment", txtComment.getText().toString());
                new Jawnie_Lib.AsyncAccessServer(ProductReviewsFragment.this, params, getActivity(), "rate_product", true).execute();
            }
        });

        getReviews();
        return view;
    }

    private void getReviews() {
        RequestParams params = new RequestParams();
        params.put("product", product);
        // The list loads without a progress dialog, unlike the rating request.
        new Jawnie_Lib.AsyncAccessServer(this, params, getActivity(), "get_reviews", false).execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return; // the screen was left before the reply
                try {
                    JSONObject json_object = new JSONObject(output);
                    String status = json_object.getString("status");
                    // Both tags need message, and it is read before branching, so a reply without
                    // it goes to the catch.
                    String message = json_object.getString("message");

                    // The two tag checks are independent ifs; a tag that matches neither leaves
                    // the screen unchanged.
                    if (tag_res.equals("get_reviews")) {
                        if (status.equals("SUCC")) {
                            ArrayList<String> times = new ArrayList<String>();
                            ArrayList<String> ratings = new ArrayList<String>();
                            ArrayList<String> comments = new ArrayList<String>();
                            JSONArray data = json_object.getJSONArray("data");
                            // Every review must carry time, rating and comment, or getString
                            // throws. The adapter is set only after the loop, so in that case the
                            // previous list stays on screen.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject review = data.getJSONObject(i);
                                times.add(review.getString("time"));
                                ratings.add(review.getString("rating"));
                                comments.add(review.getString("comment"));
                            }
                            // Setting a new adapter replaces the whole list, so a reload after
                            // rating shows the fresh set rather than adding to the old one.
                            list.setAdapter(new ReviewsListAdapter(getActivity(), times, ratings, comments));
                        } else {
                            lib.showDiag("Failed to get reviews", message);
                        }
                    }

                    if (tag_res.equals("rate_product")) {
                        if (status.equals("SUCC")) {
                            txtComment.setText("");
                            lib.showDiag("Thank you", message);
                            // The list is requested again so the rating just accepted appears; its
                            // reply comes back under the get_reviews tag.
                            getReviews();
                        } else {
                            lib.showDiag("Rating Failed", message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lib.showDiag("Json Error : ", e.getMessage());
                }
            }
        });
    }
}
