/*
 * A compound view that inflates a zoomable image, a loading spinner and a video-play marker into
 * itself. Callers can toggle the visibility of each one and reset the image's zoom state.
 */
package com.pelderex.imdt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelderex.imdt.R;

public class ImageViewWithProgress extends RelativeLayout {
    private PinchImageView mPinchImageView;
    private ProgressBar mProgressBar;
    private ImageView mVidePlayView;
    public ImageViewWithProgress(Context context) {
        super(context);
        // Inflating with this view as root attaches the children directly, so the findViewById
        // lookups below resolve within this view.
        LayoutInflater.from(context).inflate(R.layout.view_image_progress, this);
        mPinchImageView = (PinchImageView) findViewById(R.id.image);
        this.mProgressBar = (ProgressBar) findViewById(R.id.imgProgressBar);
        this.mVidePlayView=(ImageView) findViewById(R.id.imgVideoPlay);
    }
    public void setProgressBarVisibility(Boolean isVisible)
    {
        // Hiding uses GONE rather than INVISIBLE, so the hidden view takes up no layout space, and
        // the same holds for the two setters below. A null Boolean would throw when it is unboxed.
        this.mProgressBar.setVisibility(isVisible?View.VISIBLE:View.GONE);
    }

    public PinchImageView getmPinchImageView() {
        return mPinchImageView;
    }
    public void setmPinchImageView(PinchImageView mPinchImageView) {
        this.mPinchImageView = mPinchImageView;
    }
    public void setVidePlayVisibility(Boolean isVisible)
    {
        this.mVidePlayView.setVisibility(isVisible?View.VISIBLE:View.GONE);
    }
    public void setPinchImageViewVisibility(Boolean isVisible)
    {
        this.mPinchImageView.setVisibility(isVisible?View.VISIBLE:View.GONE);
    }
    public void reset(){mPinchImageView.reset();}

}
