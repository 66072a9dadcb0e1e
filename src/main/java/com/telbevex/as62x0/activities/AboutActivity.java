package com.telbevex.as62x0.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.about.FirstFragment;
import com.telbevex.as62x0.about.SecondFragment;
import com.telbevex.as62x0.about.ThirdFragment;

/**
 * Pages through the three About screens. A tap on a sensor type opens its details in a new
 * MainActivity, which finishes on back and so returns here.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FirstFragment();

                    case 1:
                        return new SecondFragment();

                    default:
                        return new ThirdFragment();
                }
            }
        });
    }

    /**
     * Click handler of the sensor type rows in the about layouts. Each row's tag is the name of a
     * SensorType constant, which MainActivity reads back with SensorType.valueOf.
     */
    public void showDetail(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.SHOW_DETAIL_FROM_ABOUT, true);
        intent.putExtra(MainActivity.DETAIL_SENSOR_TYPE, (String) view.getTag());
        startActivity(intent);
    }
}
