/*
 * Displays one intro slide with a title, a description and an image. The values arrive through
 * setArguments, which copies them into fields, and onCreateView later inflates the slide layout
 * and fills its views from those fields.
 */
package com.dratara.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class AppIntroSlideFragment extends Fragment {
    /**
     * Bundle keys that AppIntroActivity writes under when it builds each slide.
     */
    public static String BUNDLE_KEY_TITLE = "title";
    public static String BUNDLE_KEY_DESCRIPTION = "description";
    public static String BUNDLE_KEY_DRAWABLE = "drawable";
    private String title;
    private String description;
    private int imageResource;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appintro_slide, container, false);

        TextView tvTitle = (TextView) view.findViewById((R.id.tvTitle));
        tvTitle.setText(title);

        TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        tvDescription.setText(description);

        ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
        imageView.setImageResource(imageResource);

        return view;
    }


    /**
     * Reads the values as soon as the arguments are set, not later from getArguments. A missing
     * key leaves the text null or the image id 0.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        title = args.getString(BUNDLE_KEY_TITLE);
        description = args.getString(BUNDLE_KEY_DESCRIPTION);
        imageResource = args.getInt(BUNDLE_KEY_DRAWABLE);
    }
}
