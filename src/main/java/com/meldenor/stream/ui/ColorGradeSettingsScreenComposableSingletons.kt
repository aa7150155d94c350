package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$ColorGradeSettingsScreenKt` {
  internal val `lambda$2013087001`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          2013087001,
          false,
      ) { `$this$TextButton`: RowScope, composer: Composer, `$changed`: Int ->
        if (composer.shouldExecute(`$changed` and 0b010001 != 0b010000, `$changed` and 0b0001)) {
          if (isTraceInProgress()) {
            traceEventStart(2013087001, `$changed`, -1,
              "com.meldenor.stream.ui.ComposableSingletons\$ColorGradeSettingsScreenKt.lambda\$2013087001.<anonymous> (ColorGradeSettingsScreen.kt:70)")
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
}
