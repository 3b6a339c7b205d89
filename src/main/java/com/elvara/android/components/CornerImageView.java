/*
 * Wraps an inflated corner_image_view layout and routes image and background calls to the
 * ImageView inside it, so callers can treat the whole container like a single image view.
 */
package com.elvara.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvara.android.R;

public class CornerImageView extends RelativeLayout
{
	public ImageView	imageView	= null;

	public CornerImageView(Context context, LayoutParams params)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's own root params are dropped and the params
		// passed in are used instead.
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.corner_image_view, null);
		imageView = (ImageView) v.findViewById(R.id.imageview);
		setLayoutParams(params);
		addView(v, params);
	}

	/**
	 * Background setters are redirected to the inner image, so the outer layout itself gets no
	 * background through these calls.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		imageView.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resid)
	{
		imageView.setBackgroundResource(resid);
	}

	@Override
	public void setBackgroundDrawable(Drawable d)
	{
		imageView.setBackgroundDrawable(d);
	}

	public void setImageResource(int resId)
	{
		imageView.setImageResource(resId);
	}

	public void setImageDrawable(Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap bm)
	{
		imageView.setImageBitmap(bm);
	}

}
