/*
 * Builds a fixed stage-curtain frame by loading three bitmaps and placing each in an ImageView
 * pinned to the left edge, right edge or top of this RelativeLayout, with sizes scaled through
 * DisplayUtil. The frame never moves, since tick ignores every frame, and recycle tears down the
 * images, bitmaps and children.
 */
package com.evrotia.goscreenlock.theme.magician.getjar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrotia.goscreenlock.theme.magician.getjar.R;
import com.evrotia.goscreenlock.theme.magician.getjar.util.BitmapLoader;
import com.evrotia.goscreenlock.theme.magician.getjar.util.DisplayUtil;
import com.evrotia.goscreenlock.theme.magician.getjar.view.listener.Animated;

public final class CurtainView extends RelativeLayout  implements Animated {
	private Bitmap leftCurtain = null;
	private Bitmap rightCurtain = null;
	private Bitmap upCurtain = null;
	private ImageView leftImage = null;
	private ImageView rightImage = null;
	private ImageView topImage = null;
    
	public CurtainView(Context context) {
		super(context);
		leftCurtain = BitmapLoader.load(context, R.drawable.curtain_left, DisplayUtil.decodeOptions);
		rightCurtain = BitmapLoader.load(context, R.drawable.curtain_right, DisplayUtil.decodeOptions);
		upCurtain = BitmapLoader.load(context, R.drawable.curtain_up, DisplayUtil.decodeOptions);
		leftImage = new ImageView(context);
		// Side curtains are 180 by 1012 design units converted by DisplayUtil, and FIT_XY
		// stretches the bitmap to fill exactly those bounds, ignoring its own aspect ratio.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.scaleWidth(180), DisplayUtil.scaleHeight(1012));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftImage.setLayoutParams(params);
		leftImage.setImageBitmap(leftCurtain);
		leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(leftImage);
		
		rightImage = new ImageView(context);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(DisplayUtil.scaleWidth(180), DisplayUtil.scaleHeight(1012));
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightImage.setLayoutParams(rightParams);
		rightImage.setImageBitmap(rightCurtain);
		rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(rightImage);
		
		topImage = new ImageView(context);
		// The top valance spans 720 by 90 design units; it is added last, so RelativeLayout draws
		// it over the upper ends of both side curtains.
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(DisplayUtil.scaleWidth(720), DisplayUtil.scaleHeight(90));
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topImage.setLayoutParams(topParams);
		topImage.setImageBitmap(upCurtain);
		topImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(topImage);
	}
	
	// callback from Animated interface
	@Override
	public final void tick(int frame) {}
	
	/**
	 * Null checks on the ImageViews let a second call skip those steps; afterwards every field is
	 * null and the layout has no children.
	 */
	@Override
	public final void recycle() {
		if(leftImage != null) {
			leftImage.setBackgroundDrawable(null);
			leftImage = null;
		}
		if(rightImage != null) {
			rightImage.setBackgroundDrawable(null);
			rightImage = null;
		}
		if(topImage != null) {
			topImage.setBackgroundDrawable(null);
			topImage = null;
		}
		BitmapLoader.recycle(leftCurtain);
		leftCurtain = null;
		BitmapLoader.recycle(rightCurtain);
		rightCurtain = null;
		BitmapLoader.recycle(upCurtain);
		upCurtain = null;
		removeAllViews();
	}
}
