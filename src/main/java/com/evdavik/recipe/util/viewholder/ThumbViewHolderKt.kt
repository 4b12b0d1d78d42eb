package com.evdavik.recipe.util.viewholder

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.evdavik.recipe.R

/**
 * Shared by all thumb holders: failed loads show image_placeholder, and images are cropped to
 * fill, then corners rounded with radius 20.
 */
internal val requestOption: RequestOptions = RequestOptions()
    .error(R.drawable.image_placeholder)
    .transform(CenterCrop(), RoundedCorners(20))
