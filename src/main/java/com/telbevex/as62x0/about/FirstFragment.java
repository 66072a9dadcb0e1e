package com.telbevex.as62x0.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbevex.as62x0.R;

/**
 * First About page, naming the AS6200 and AS6200C sensor types. Their rows call
 * AboutActivity.showDetail from the layout; skip closes About.
 */
public class FirstFragment extends Fragment {
    @BindView(R.id.skip) protected TextView skip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_first, container, false);
        ButterKnife.bind(this, view);

        skip.setOnClickListener(v -> getActivity().finish());

        return view;
    }
}
