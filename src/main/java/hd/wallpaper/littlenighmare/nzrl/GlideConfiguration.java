package hd.wallpaper.littlenighmare.nzrl;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

  @Override
  public final void a(f_2 builder) {
    // ARGB_8888 gives full color quality in decoded images, at twice the memory of RGB_565.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }

}
