package com.meldenor.stream.core.platformlogos

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldenor.stream.core.chat.ChatPlatform

/** Drawable resource of the brand logo for [platform]. */
fun platformLogoRes(platform: ChatPlatform): Int = when (platform) {
    // The when has no else branch, so adding a ChatPlatform value stops compilation here until
    // that platform gets a logo.
    ChatPlatform.KICK -> R.drawable.ic_platform_kick
    ChatPlatform.TWITCH -> R.drawable.ic_platform_twitch
    ChatPlatform.RUMBLE -> R.drawable.ic_platform_rumble
    ChatPlatform.YOUTUBE -> R.drawable.ic_platform_youtube
}

/** Human-readable platform name, used as the logo's accessibility text. */
fun platformLabel(platform: ChatPlatform): String = when (platform) {
    // These names become the logo's contentDescription, so screen readers speak them. The when is
    // exhaustive in the same way.
    ChatPlatform.KICK -> "Kick"
    ChatPlatform.TWITCH -> "Twitch"
    ChatPlatform.RUMBLE -> "Rumble"
    ChatPlatform.YOUTUBE -> "YouTube"
}

/**
 * Logo badge for [platform], drawn untinted at [size] and described by the platform's name.
 *
 * @param size the badge's side length.
 */
@Composable
fun PlatformLogo(
    platform: ChatPlatform,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
) {
    // No colorFilter is passed, so the drawable keeps its own brand colors.
    Image(
        painter = painterResource(id = platformLogoRes(platform)),
        contentDescription = platformLabel(platform),
        modifier = modifier.size(size),
    )
}
