package com.dalteria.utter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.Term

@Composable
internal fun LazyItemScope.WordsEditorItem(
    app: UtterApp,
    wordState: MutableState<String>,
    soundsLikeState: MutableState<String>,
    termsState: MutableState<List<Term>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Words and names",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = wordState.value,
            onValueChange = { wordState.value = it },
            label = { Text("Word") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Left empty, this field's empty string is still passed to the dictionary.
        OutlinedTextField(
            value = soundsLikeState.value,
            onValueChange = { soundsLikeState.value = it },
            label = { Text("Sounds like (optional)") },
            placeholder = { Text("Dy-Ah-Gee") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Add stays disabled while the word is blank, so this button never passes a blank word to
        // the dictionary; sounds-like may still be empty.
        val canAdd = wordState.value.isNotBlank()
        // After adding, the list is reloaded from the dictionary rather than appended locally, so
        // the shown terms match what the dictionary holds; fields clear last.
        Button(
            onClick = {
                app.dictionary.add(wordState.value, soundsLikeState.value)
                termsState.value = app.dictionary.all()
                wordState.value = ""
                soundsLikeState.value = ""
            },
            enabled = canAdd,
        ) { Text("Add word") }
    }
}
