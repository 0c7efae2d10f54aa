package com.fensalia.songs.ikhits;

final class Audio597004$16
  implements MediaRequest.Listener
{
  final Audio597004 activity;
  final AudioItem audioItem;

  Audio597004$16(Audio597004 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResponse(MediaResponse response)
  {
    Audio597004.access$3300(this.activity, this.audioItem, response);
  }

  /**
   * Only codes -3 and -1 store their message; any other error is dropped.
   */
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.requestErrorMessage = message;
  }
}
