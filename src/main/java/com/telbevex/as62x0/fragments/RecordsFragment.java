/*
 * Lists the record files returned by MediaHelper.getRecordNames and, on a tap, asks the host to
 * import the chosen record and then show it. The file list is read once in onCreate. Each onResume
 * builds a new adapter and fills it with the file names, and onPause empties it. The host must
 * implement NavigationCallback and ControlCallback, and onActivityCreated switches it into content
 * detail mode.
 */
package com.telbevex.as62x0.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.utils.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordsFragment extends Fragment {
    public static final String FRAGMENT_TAG = "Records";

    @BindView(R.id.list)
    protected ListView listView;

    private NavigationCallback navigationCallback;
    private ControlCallback controlCallback;

    private List<File> records;
    private RecordListAdapter recordListAdapter;

    public static RecordsFragment newInstance() {
        RecordsFragment fragment = new RecordsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RecordsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        records = new ArrayList<>();
        // Arrays.asList wraps the returned array in a fixed-size list; it is read once per
        // fragment instance, so files added later appear only in a new instance.
        records = Arrays.asList(MediaHelper.getRecordNames(getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        navigationCallback.setContentDetailMode(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_records, container, false);
        ButterKnife.bind(this, rootView);
        Log.i(ContentValues.TAG, "Records: " + records.size());
        getActivity().setTitle(getString(R.string.title_records));
        return rootView;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);

        try {
            navigationCallback = (NavigationCallback) ctx;
            controlCallback = (ControlCallback) ctx;
        } catch (ClassCastException e) {
            Log.e(ContentValues.TAG, "Callback not available");
            // Rethrows the original exception after logging, so attaching to a host that
            // implements neither interface still fails.
            throw e;
        }
    }

    @Override
    public void onResume() {
        super.onResume();   // Always call the superclass method first

        // A fresh adapter on each resume, built on the application context and backed by the same
        // records list.
        recordListAdapter = new RecordListAdapter(getActivity().getApplicationContext(), records);
        listView.setAdapter(recordListAdapter);

        // Names are added in list order, so adapter position i matches records.get(i), which
        // getView depends on.
        for(int i = 0; i < records.size(); i++) {
            recordListAdapter.add(records.get(i).getName());
        }

    }

    @Override
    public void onPause() {
        super.onPause();   // Always call the superclass method first

        if(recordListAdapter != null) {
            recordListAdapter.clear();
        }
    }

    @OnItemClick(R.id.list)
    protected void click(int position) {
        // The item is the full file name from getName, including its last four characters that the
        // row hides, and that full name is what importRecord receives.
        String file = recordListAdapter.getItem(position);
        if (file == null) {
            return;
        }
        // The record is imported before the screen that shows it is opened.
        controlCallback.importRecord(file);
        navigationCallback.showRecord();
    }

    private class RecordListAdapter extends ArrayAdapter<String> {

        private List<File> mRecords = new ArrayList<>();
        private LayoutInflater mInflator;

        public RecordListAdapter(Context context, List<File> records) {
            // Resource 0 because getView inflates its own row layout; the item list starts empty
            // and is filled in onResume.
            super(context, 0);
            mRecords = records;
            mInflator = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.list_item_record, parent, false);
            }

            TextView name = convertView.findViewById(R.id.recordName);
            // The shown text drops the last four characters of the name, so "abcd1234" appears as
            // "abcd"; a name shorter than four characters makes substring throw.
            name.setText(mRecords.get(position).getName().substring(0, mRecords.get(position).getName().length() - 4));

            return convertView;
        }

    }
}
