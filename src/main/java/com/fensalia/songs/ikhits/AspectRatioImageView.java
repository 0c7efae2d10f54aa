/*
 * Sizes an image view so its drawable keeps its aspect ratio along whichever sides the fixed
 * attribute marks, optionally limiting the space to a scaled size of a named ancestor. The
 * constructor reads the attributes once into final fields. onMeasure then works out the free
 * content area, caps it by that ancestor and, when the drawable has usable intrinsic sizes, hands
 * EXACTLY specs to ImageView's own measuring. In every other case the incoming specs go to the
 * superclass unchanged.
 */
package com.fensalia.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final double  heightRatio;
  private final boolean heightFixed;
  private final int     referenceViewId;
  private final double  widthRatio;
  private final boolean widthFixed;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // The fixed attribute is a bit mask: bit 1 marks the width as fixed and bit 2 the height, so a
    // value of 3 sets both flags and 0 sets neither.
    this.widthFixed = ((0x1 & attributes.getInt(R.styleable.AspectRatioImageView_fixed, 0)) == 1);
    this.heightFixed = ((0x2 & attributes.getInt(R.styleable.AspectRatioImageView_fixed, 0)) == 2);
    // Without a reference view id, or with both ratios left at their default of 1, onMeasure skips
    // the ancestor cap.
    this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Only the nearest ancestor with this id is used; if none matches, the loop ends at the root
    // and the sizes stay as the specs gave them.
    if ((this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // Walk up to the reference ancestor and cap the available size by its scaled size.
      ViewParent parent = getParent();
      while (parent instanceof View)
      {
        View view = (View)parent;
        if (view.getId() == this.referenceViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A width of zero or less, as with match or wrap sizing, falls back to the ancestor's
            // measured width from its last measure. For example, a 400 px reference with
            // widthRatio 0.5 and 20 px of padding gives a cap of 180.
            double referenceWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
            double maxWidth = referenceWidth * this.widthRatio - horizontalPadding;
            double maxHeight;
            if (layoutParams.height > 0)
            {
              double referenceHeight = layoutParams.height;
              maxHeight = referenceHeight * this.heightRatio - verticalPadding;
            }
            else
            {
              double referenceHeight = view.getMeasuredHeight();
              maxHeight = referenceHeight * this.heightRatio - verticalPadding;
            }
            // A cap of zero or less, such as before the ancestor has ever been measured, is
            // ignored rather than shrinking the view to nothing.
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
          }
          break;
        }
        parent = view.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.widthFixed) && (this.heightFixed))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // The smaller of the two scales fits the drawable inside both sides, and abs keeps it
          // positive when padding exceeds the spec size. With 300 by 200 free and a 100 by 100
          // drawable, scale is 2 and the view measures 200 by 200 plus padding.
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int width = (int)(intrinsicWidth * scale + 0.5D) + horizontalPadding;
          int height = (int)(intrinsicHeight * scale + 0.5D) + verticalPadding;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.widthFixed)
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          // Height follows the free width by the drawable's ratio: 300 px free for a 100 by 50
          // drawable gives 150 plus vertical padding. The width spec passes through untouched.
          int height = (int)(availableWidth * intrinsicHeight / intrinsicWidth + 0.5D) + verticalPadding;
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (this.heightFixed)
      {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          // Mirror of the width case: the width is derived from the free height and the height
          // spec is kept.
          int width = (int)(availableHeight * intrinsicWidth / intrinsicHeight + 0.5D) + horizontalPadding;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      // With neither side fixed the ratio logic is off and the view behaves as a plain ImageView.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
