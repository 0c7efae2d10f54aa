package com.fensalia.songs.ikhits;

/**
 * Hands on the attribute arrays that aapt generates in R.
 */
final class Attributes
{
  static final class Styleable
  {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
