package com.SylaTia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. It can also cap that
 * size to a fraction of a chosen ancestor's size. Attributes are read by index from
 * R.styleable.AspectRatioImageView.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Indicates the ImageView should fit the available width, deriving its
     * height from the aspect ratio of the image.
     */
    final static int ADJUST_W            = 0x01;

    /**
     * Indicates the ImageView should fit the available height, deriving its
     * width from the aspect ratio of the image.
     */
    final static int ADJUST_H            = 0x02;


    final private boolean adjustWidth;
    final private boolean adjustHeight;
    final private int parentId;
    final private double widthRatio;
    final private double heightRatio;


    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context
     *            The Context the AspectRatioImageView is running in, through
     *            which it can access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioImageView (final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Constructor that is called when inflating a view from XML, supplying
     * attributes that were specified in the XML file and a default style.
     *
     * @param context
     *            The Context the AspectRatioImageView is running in, through
     *            which it can access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            An attribute in the current theme that contains a reference to
     *            a style resource that supplies default values for the view.
     *            Can be 0 to not look for defaults.
     */
    public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is a flag set, and both bits may be set to fit both dimensions. A missing
        // attribute gives 0, so the view then measures like a plain ImageView.
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & ADJUST_W) == ADJUST_W;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & ADJUST_H) == ADJUST_H;
        // Index 2 is the ancestor id to cap against, and -1 when absent turns the cap off. Indices
        // 3 and 1 are the width and height fractions, each defaulting to 1.0.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The values are copied into the final fields before the TypedArray is recycled.
        attributes.recycle();
    }


    @Override
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {

        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the total left & right (top & bottom) padding
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        // maxW and maxH are limits for the content area, with padding already removed.
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // The ancestor search runs only when an id is set and at least one fraction differs from
        // 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Find the ancestor View with the configured id...
            ViewParent parent = getParent();
            while (parent instanceof View) {
                final View pv = (View)parent;
                if (pv.getId() == parentId) {
                    // Got it; limit the max width/height to its share of the ancestor's size.
                    final ViewGroup.LayoutParams lp = pv.getLayoutParams();
                    if (lp != null) {
                        // An explicit positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // not above 0, so the ancestor's last measured size is used instead.
                        // Example: ancestor 1000 wide, widthRatio 0.5, padding 20 gives a cap of
                        // 480.
                        double pw = lp.width > 0 ? lp.width : pv.getMeasuredWidth();
                        double greedyMaxW = (pw * widthRatio) - paddingH;
                        double ph = lp.height > 0 ? lp.height : pv.getMeasuredHeight();
                        double greedyMaxH = (ph * heightRatio) - paddingV;
                        // The cap only ever lowers the limit. It is ignored when it comes out zero
                        // or negative, as with an ancestor not yet measured.
                        if (greedyMaxW > 0 && maxW > greedyMaxW)
                            maxW = greedyMaxW;
                        if (greedyMaxH > 0 && maxH > greedyMaxH)
                            maxH = greedyMaxH;
                    }
                    // The search stops at the first ancestor whose id matches, even if it had no
                    // layout params.
                    break;
                }
                parent = pv.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {

            if (adjustWidth && adjustHeight) {
                // Adjust both width & height to fit within the maximum
                // allowable width/height...

                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (iw > 0 && ih > 0) {

                    // Calculate the maximum scaling factor as a ratio of
                    // maximum width to intrinsic width and maximum height to
                    // intrinsic height, and use the smaller as our primary
                    // scaling factor...

                    double sf = Math.abs(maxW / iw);
                    sf = Math.min(sf, Math.abs(maxH / ih));

                    // Now calculate the final width and height using our
                    // primary scaling factor...
                    int roundedW = (int)((iw * sf) + 0.5);
                    int roundedH = (int)((ih * sf) + 0.5);

                    // Add the view's horizontal and vertical padding to get
                    // the overall width and height...
                    roundedW += paddingH;
                    roundedH += paddingV;

                    // EXACTLY makes ImageView take the computed size whatever the incoming specs
                    // allowed.
                    final int wSpec = MeasureSpec.makeMeasureSpec(roundedW, MeasureSpec.EXACTLY);
                    final int hSpec = MeasureSpec.makeMeasureSpec(roundedH, MeasureSpec.EXACTLY);

                    super.onMeasure(wSpec, hSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Fit the width and derive the height from the aspect ratio
                // of the image...

                double iw = d.getIntrinsicWidth();
                if (iw > 0) {

                    // Get the intrinsic height & calculate the aspect ratio...
                    double ih = d.getIntrinsicHeight();

                    // Calculate the height by multiplying the maximum width by
                    // the aspect ratio...
                    double fw = maxW * ih / iw;

                    int roundedH = (int)(fw + 0.5) + paddingV;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(roundedH, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Fit the height and derive the width from the aspect ratio
                // of the image...

                double ih = d.getIntrinsicHeight();
                if (ih > 0) {

                    // Get the intrinsic width & calculate the aspect ratio...
                    double iw = d.getIntrinsicWidth();

                    // Calculate the width by multiplying the maximum height by
                    // the aspect ratio...
                    double fh = maxH * iw / ih;

                    int roundedW = (int)(fh + 0.5) + paddingH;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(roundedW, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
