package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$ChatSettingsScreenKt` {
  internal val `lambda$1890624602`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          1890624602,
          false,
      ) { composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(1890624602, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$1890624602.<anonymous> (ChatSettingsScreen.kt:113)")
          }
          Text(
            text = "Kick channel slug",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$_925056637`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -925056637,
          false,
      ) { composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-925056637, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-925056637.<anonymous> (ChatSettingsScreen.kt:144)")
          }
          Text(
            text = "Twitch channel name",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$_628121185`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -628121185,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-628121185, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-628121185.<anonymous> (ChatSettingsScreen.kt:164)")
          }
          Text(
            text = "Disconnect Twitch",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_776789729`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -776789729,
          false,
      ) { `$this$Button`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-776789729, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-776789729.<anonymous> (ChatSettingsScreen.kt:191)")
          }
          Text(
            text = "Open twitch.tv/activate",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_931673358`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -931673358,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-931673358, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-931673358.<anonymous> (ChatSettingsScreen.kt:192)")
          }
          Text(
            text = "Cancel",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_179494845`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -179494845,
          false,
      ) { `$this$OutlinedButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-179494845, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-179494845.<anonymous> (ChatSettingsScreen.kt:216)")
          }
          Text(
            text = "Connect Twitch to see detailed stream info",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_101373756`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -101373756,
          false,
      ) { `$this$OutlinedButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-101373756, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-101373756.<anonymous> (ChatSettingsScreen.kt:228)")
          }
          Text(
            text = "Connect Twitch to see detailed stream info",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$363851415`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          363851415,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(363851415, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$363851415.<anonymous> (ChatSettingsScreen.kt:261)")
          }
          Text(
            text = "Get your API URL → rumble.com/account/livestream-api",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$872393826`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          872393826,
          false,
      ) { composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(872393826, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$872393826.<anonymous> (ChatSettingsScreen.kt:266)")
          }
          Text(
            text = "Rumble API URL",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$724725888`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          724725888,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(724725888, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$724725888.<anonymous> (ChatSettingsScreen.kt:326)")
          }
          Text(
            text = "Get an API key → console.cloud.google.com",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1625123007`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1625123007,
          false,
      ) { composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(-1625123007, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$-1625123007.<anonymous> (ChatSettingsScreen.kt:331)")
          }
          Text(
            text = "YouTube API key",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$172327456`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          172327456,
          false,
      ) { composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b0011 != 0b0010, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(172327456, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$172327456.<anonymous> (ChatSettingsScreen.kt:344)")
          }
          Text(
            text = "Live video URL",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function2<Composer, Int, Unit>

  internal val `lambda$1710259059`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1710259059,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(1710259059, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$1710259059.<anonymous> (ChatSettingsScreen.kt:385)")
          }
          Text(
            text = "Back",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$123499616`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          123499616,
          false,
      ) { `$this$Button`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(123499616, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ChatSettingsScreenKt.lambda\$123499616.<anonymous> (ChatSettingsScreen.kt:395)")
          }
          Text(
            text = "Save",
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>
}
