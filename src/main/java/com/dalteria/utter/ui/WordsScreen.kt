/*
 * Runs the Words tab, where the user keeps a dictionary of words with optional "sounds like" hints
 * and a list of snippets. `WordsScreen` remembers the editor fields, the full term list and its
 * learned subset. It hands all four to a `WordsListContent` object, which passes the list scope on
 * to `wordsScreenItems` to emit the rows. Adding or removing a word writes to `app.dictionary`
 * first, then reads `all()` back into state, so the rows follow the stored list. The snippets card
 * keeps its own state and reloads it from `app.snippets` after each change in the same way.
 */
package com.dalteria.utter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalteria.utter.R
import com.dalteria.utter.UtterApp
import com.dalteria.utter.core.Snippet
import com.dalteria.utter.core.Term

/** The Words tab: words and names for the AI to spell right, the ones Utter learned, then snippets. */
@Composable
fun WordsScreen(app: UtterApp, modifier: Modifier = Modifier) {
    // These hold the two editor fields' text across recompositions; both start empty.
    val word = remember { mutableStateOf("") }
    val soundsLike = remember { mutableStateOf("") }
    // The term list is read from the dictionary once, on first composition, and then refreshed
    // only by the add and remove handlers below.
    val terms = remember { mutableStateOf(app.dictionary.all()) }
    // The words Utter learned from corrections, listed apart from the typed ones.
    val learned = remember { mutableStateOf(app.dictionary.all().filter { it.learned }) }
    // The content object is remembered with no keys, so the first one built keeps serving; it
    // stays current only because the states it holds are themselves remembered objects.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = remember { WordsListContent(app, word, soundsLike, terms, learned) },
    )
}

/**
 * Implemented as a function type so an instance holding the screen state can serve directly as lazy
 * list content.
 */
class WordsListContent(
    private val app: UtterApp,
    private val wordState: MutableState<String>,
    private val soundsLikeState: MutableState<String>,
    private val termsState: MutableState<List<Term>>,
    private val learnedState: MutableState<List<Term>>,
) : (LazyListScope) -> Unit {
    /**
     * Does nothing but forward the held state and the given scope, so the list's rows are defined
     * in one function.
     */
    override fun invoke(scope: LazyListScope) {
        wordsScreenItems(
            app = app,
            wordState = wordState,
            soundsLikeState = soundsLikeState,
            termsState = termsState,
            learnedState = learnedState,
            scope = scope,
        )
    }
}

/** The Words tab's rows: the editor, the typed words, the learned ones, then the snippets card. */
internal fun wordsScreenItems(
    app: UtterApp,
    wordState: MutableState<String>,
    soundsLikeState: MutableState<String>,
    termsState: MutableState<List<Term>>,
    learnedState: MutableState<List<Term>>,
    scope: LazyListScope,
) = with(scope) {
    // Removes the word, re-reads the whole dictionary and derives the learned list from that fresh
    // read, so both sections agree after any removal.
    val remove = { term: Term ->
        app.dictionary.remove(term)
        termsState.value = app.dictionary.all()
        learnedState.value = termsState.value.filter { it.learned }
    }
    item { WordsEditorItem(app, wordState, soundsLikeState, termsState) }
    // Typed words are those not marked learned; the "word " and "learned " key prefixes keep the
    // two sections' keys apart, so a typed "Dalteria" is keyed "word Dalteria".
    items(termsState.value.filterNot { it.learned }, key = { "word " + it.term }) { TermRow(it, remove) }
    // The heading and the learned rows appear only when at least one learned word exists.
    if (learnedState.value.isNotEmpty()) {
        item { Text("Learned from your corrections", style = MaterialTheme.typography.titleSmall) }
        items(learnedState.value, key = { "learned " + it.term }) { TermRow(it, remove) }
    }
    item { SnippetsItemContent(app) }
}

/** One dictionary word with what it sounds like, and a remove button. */
@Composable
private fun TermRow(term: Term, onRemove: (Term) -> Unit) {
    // The weighted column takes the spare width, which keeps the remove button at the row's end.
    GlassPanel(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(term.term, style = MaterialTheme.typography.bodyLarge)
                // The hint line shows only when a non-blank "sounds like" was stored.
                if (term.soundsLike.isNotBlank()) {
                    Text("Sounds like ${term.soundsLike}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            IconButton(onClick = { onRemove(term) }) {
                Icon(painterResource(R.drawable.ic_delete), contentDescription = "Remove ${term.term}")
            }
        }
    }
}

/**
 * Shows the word and hint fields and adds a word from them; it is declared on the item scope so it
 * is called from inside a list item.
 */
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
        OutlinedTextField(
            value = soundsLikeState.value,
            onValueChange = { soundsLikeState.value = it },
            label = { Text("Sounds like (optional)") },
            placeholder = { Text("Dy-Ah-Gee") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only the word must be non-blank; an empty hint is passed to the dictionary as it is.
        val canAdd = wordState.value.isNotBlank()
        // On click the word is stored, the list is reloaded and both fields are cleared, in that
        // order, so the values are read before they are emptied.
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

/** Snippets: a phrase to say and the text Utter writes for it. */
@Composable
internal fun SnippetsCard(app: UtterApp) {
    // The snippet list and both fields live in this card's own remembered state, apart from the
    // dictionary state above.
    var snippets by remember { mutableStateOf(app.snippets.all()) }
    var trigger by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    SectionCard(title = "Snippets") {
        Text(
            "Say the phrase (\"my address\") and Utter writes the text for it.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(trigger, { trigger = it }, label = { Text("When I say") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(text, { text = it }, label = { Text("Write this") }, modifier = Modifier.fillMaxWidth())
        // The button is enabled only when both the phrase and its text are non-blank, so a snippet
        // is never added with either part empty.
        Button(
            onClick = {
                app.snippets.add(trigger, text)
                snippets = app.snippets.all()
                trigger = ""
                text = ""
            },
            enabled = trigger.isNotBlank() && text.isNotBlank(),
        ) { Text("Add snippet") }
        // Snippets are laid out in a plain loop inside the card, not as separate lazy rows.
        for (snippet in snippets) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(snippet.trigger, fontWeight = FontWeight.SemiBold)
                    Text(snippet.text, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                }
                // Removes the snippet, then reloads the list so the row disappears.
                IconButton(onClick = { app.snippets.remove(snippet); snippets = app.snippets.all() }) {
                    SnippetRemoveIcon(snippet)
                }
            }
        }
    }
}

/**
 * Lets the snippets card be placed as a lazy list item.
 */
@Composable
internal fun LazyItemScope.SnippetsItemContent(app: UtterApp) {
    SnippetsCard(app)
}

/**
 * The description names the snippet's trigger, so each remove button is told apart by
 * accessibility services.
 */
@Composable
internal fun SnippetRemoveIcon(snippet: Snippet) {
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = "Remove ${snippet.trigger}",
    )
}
