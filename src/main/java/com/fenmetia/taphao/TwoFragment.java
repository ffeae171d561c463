/*
 * Loads the catalogue of interests for the stored client and shows it as a checkbox list, then
 * sends the checked names back on save. onCreateView reads client_id from the CYPHER_DATA
 * preferences, starts the "get_interests" request and wires the save button. Both requests answer
 * through processFinish, which moves the work onto the main looper and routes on the reply tag. A
 * successful "get_interests" reply reaches displayListView, which builds the adapter. The save
 * handler then reads that adapter's Country rows, whose selected flags the row checkboxes keep
 * current.
 */
package com.fenmetia.taphao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    Button  btnSaveInterests;
    String client_id, client_name, status_flag;
    View rootView;
    /**
     * Stays null until a successful "get_interests" reply builds the list; the save handler
     * depends on that to know whether there is anything to send.
     */
    MyCustomAdapter dataAdapter = null;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.interests, container, false);
        SharedPreferences prefs = getContext().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        // When no client_id has been stored, both requests go out with the fallback "3".
        client_id = prefs.getString("client_id", "3");

        RequestParams params = new RequestParams();
        params.put("client", client_id);
        // lib is created before the first request starts, because processFinish shows every result
        // dialog through it.
        lib = new Jawnie_Lib(getContext());
        new Jawnie_Lib.AsyncAccessServer(this, params, getContext(), "get_interests", true).execute();
        btnSaveInterests = (Button) rootView.findViewById(R.id.btnSaveInterests);
        btnSaveInterests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StringBuffer responseText = new StringBuffer();
                responseText.append("The following were selected...\n");

                // dataAdapter is assigned only once the "get_interests" reply has been shown, so a
                // tap before that saves nothing rather than an empty list.
                if (dataAdapter == null) return;
                ArrayList<Country> countryList = dataAdapter.countryList;
                RequestParams params = new RequestParams();
                // The key index is the row's position in the full list, not a count of checked
                // rows, so keys can have gaps: checking rows 0 and 2 of three sends interests[0]
                // and interests[2] only.
                for(int i=0;i<countryList.size();i++){
                    Country country = countryList.get(i);
                    if(country.isSelected()){
                        responseText.append("\n" + country.getName());
                        params.put("interests[" + i + "]",country.getName());

                    }
                }
                // The client id goes into the same params as the interests, so the server gets the
                // whole selection in one "save_interests" call; with nothing checked it gets just
                // the client.
                params.put("client", client_id);
                new Jawnie_Lib.AsyncAccessServer(TwoFragment.this, params,getContext(),"save_interests", true).execute();

            }
        });
        return rootView;
    }

    /**
     * Builds one Country per entry of data and a new adapter over them, replacing any earlier
     * adapter, so a second successful reply resets all checkboxes to the server's state.
     */
    private void displayListView(JSONArray data, JSONArray cData) throws JSONException {
        //Array list of countries
        ArrayList<Country> countryList = new ArrayList<Country>();

        for (int i=0;i<data.length();i++){
            JSONObject interestData = data.getJSONObject(i);
            // The test searches the whole client array as text: for an interest named Maize it
            // looks for "interest":"Maize" in cData.toString(), with JSONObject.quote adding the
            // quotes and escapes the same way toString writes them.
            boolean isChecked = false;

            // An interest is pre-checked when the client's own interests already contain it
            if (cData.toString().contains("\"interest\":" + JSONObject.quote(interestData.getString("interest")))) {
                isChecked = true;
            }
            // Every row gets the code "ACTIVE", which getView shows beside the name as "
            // (ACTIVE)".
            countryList.add(new Country("ACTIVE", interestData.getString("interest"), isChecked));
        }


        //create an ArrayAdapter from the country list
        dataAdapter = new MyCustomAdapter(getContext(),
                R.layout.country_info, countryList);
        // rootView was kept by onCreateView, so this lookup only works after the view has been
        // inflated.
        ListView listView = (ListView) rootView.findViewById(R.id.listView1);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Country country = (Country) parent.getItemAtPosition(position);
            }
        });

    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper makes the dialogs and list updates run on the UI thread
        // whichever thread delivers the reply.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A null activity means the fragment is no longer attached; skipping here keeps
                // getContext in displayListView and the dialogs from running without a context.
                if (getActivity() == null) return;
                try {
                    // Every reply must carry status and message; a missing key or unparsable body
                    // throws JSONException and ends in the "Json Error" dialog instead.
                    JSONObject obj = new JSONObject(output);
                    String status = obj.getString("status");
                    String message = obj.getString("message");
                    if (tag_res == "get_interests") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed to get interests", message);

                        } else if (status.equals("SUCC")) {


                            // A successful "get_interests" reply must also carry both the full
                            // catalogue (data) and the client's current choices (client_data).
                            JSONArray data = obj.getJSONArray("data");
                            JSONArray cData = obj.getJSONArray("client_data");
                            displayListView(data,cData);


                        }
                    }
                    if (tag_res == "save_interests") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed to get interests", message);

                        } else if (status.equals("SUCC")) {


                            // A successful save only shows the server's message; the list keeps
                            // the user's checks as they are.
                            lib.showDiag("Interests Updated", message);

                        }
                    }
                } catch (JSONException e) {
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(myRunnable);

    }



    /**
     * Keeps its own list that shares the Country objects with the list handed to the base class,
     * so a checkbox change made through either one is seen by the save handler.
     */
    private class MyCustomAdapter extends ArrayAdapter<Country> {

        private ArrayList<Country> countryList = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Country> countryList) {
            super(context, textViewResourceId, countryList);
            // Only the references are copied: the Country rows are shared, while adding or
            // removing rows in the caller's list later would not change this one.
            this.countryList.addAll(countryList);
        }

        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

        /**
         * Reuses recycled rows through a ViewHolder kept in the view's tag. The checkbox listener
         * is attached once per inflated row, and the Country tag reset on every bind tells that
         * listener which row to update.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            Log.v("ConvertView", String.valueOf(position));

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.country_info, null);

                holder = new ViewHolder();
                holder.code = (TextView) convertView.findViewById(R.id.code);
                holder.name = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        Country country = (Country) cb.getTag();
                        country.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Country country = countryList.get(position);
            holder.code.setText(" (" +  country.getCode() + ")");
            holder.name.setText(country.getName());
            // setChecked does not fire the click listener, so restoring the stored state here
            // cannot feed back into the Country.
            holder.name.setChecked(country.isSelected());
            holder.name.setTag(country);

            return convertView;

        }

    }
}
