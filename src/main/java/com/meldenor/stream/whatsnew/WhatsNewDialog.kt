/*
 * Shows the What's new dialog while WhatsNewViewModel.changelog holds text. OK and dismissing both
 * go through dismiss(), and the checkbox writes the opt-out setting back through the view model.
 */
package com.meldenor.stream.whatsnew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Shows the view model's changelog while it has one; closing it marks it seen. */
@Composable
fun WhatsNewDialog(viewModel: WhatsNewViewModel = hiltViewModel()) {
    val changelog by viewModel.changelog.collectAsStateWithLifecycle()
    val optOut by viewModel.optOut.collectAsStateWithLifecycle()
    // Returns before composing any dialog while changelog is null. Both flows are still collected,
    // so a later non-null value recomposes and shows the dialog.
    val text = changelog ?: return
    // dismiss() clears changelog and stores this build's version code as seen. The next
    // composition then returns at the line above, and the startup check in the view model will not
    // show these sections again.
    AlertDialog(
        onDismissRequest = { viewModel.dismiss() },
        confirmButton = {
            TextButton(onClick = { viewModel.dismiss() }) { Text("OK") }
        },
        title = { Text("What's new") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text, style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // optOut starts as false until the store's first value arrives, so the box can
                    // briefly show unchecked. A tap only writes the store, and the box changes
                    // when that flow emits.
                    Checkbox(checked = optOut, onCheckedChange = { viewModel.setOptOut(it) })
                    Text("Don't show after updates")
                }
            }
        },
    )
}
