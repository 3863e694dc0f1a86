/*
 * Holds the app's fixed composable content as properties of one object, so each lambda is built
 * once when the object initialises and then reused. The root chain is rootContent, which wraps
 * surfaceContent, which wraps norroroContent: theme, then a full-size Surface, then the screen fed
 * by the view model. All the other properties are Swedish text labels. The ones with a RowScope
 * receiver fit button content slots, and the plain ones fit title, text or field-label slots.
 * Several labels repeat the same words as separate values, so editing one "Avbryt" or "Anslut"
 * leaves the others as they were.
 */
package se.norroro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

internal object ComposableSingletonsMainActivityKt {
  /**
   * viewModel() returns the NorroroModel kept by the nearest ViewModelStoreOwner, so recomposition
   * reuses the same model. Only its session is handed on to Norroro.
   */
  val norroroContent: @Composable () -> Unit = {
    val model: NorroroModel = viewModel()
    Norroro(controller = model.session)
  }

  /**
   * The Surface takes the whole available space, so its background covers the screen behind
   * norroroContent.
   */
  val surfaceContent: @Composable () -> Unit = {
    Surface(Modifier.fillMaxSize(), content = norroroContent)
  }

  /**
   * Outermost layer. The nesting order is theme, then Surface, then the view model, so the Surface
   * reads NorroroTheme's colours. Swapping the first two would draw the Surface with the
   * surrounding defaults instead.
   */
  val rootContent: @Composable () -> Unit = {
    NorroroTheme(surfaceContent)
  }

  /**
   * A monospace mark drawn in NorroroCyan at 24sp, with 10dp of padding on every side; it sets its
   * colour directly rather than taking the theme's.
   */
  val `lambda$1159803408`: @Composable () -> Unit = {
    Text(
      "›_",
      modifier = Modifier
        .padding(
          10.dp
        ),
      color = NorroroCyan,
      fontSize = 24.sp,
      fontFamily = FontFamily.Monospace,
    )
  }

  /**
   * This and the next label both offer adding, in a short form with a leading "+" and a longer
   * form naming a machine.
   */
  val `lambda$-793941186`: @Composable RowScope.() -> Unit = {
    Text(
      text = "+ Lägg till",
    )
  }

  val `lambda$-1273951588`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Lägg till maskin",
    )
  }

  val editLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Redigera",
    )
  }

  /**
   * This delete label alone takes the error colour. The label below, with the same words, keeps
   * the default button colour.
   */
  val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ta bort",
      color = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * A connect label; the one for the login form further down is a separate value with the same
   * words.
   */
  val `lambda$-642294917`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Anslut",
    )
  }

  val `lambda$-312228568`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ta bort",
    )
  }

  val `lambda$73633834`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  /**
   * The body text of the delete-machine dialog, warning that the machine and its imported SSH key
   * are removed from the phone.
   */
  val deleteHostText: @Composable () -> Unit = {
    Text(
      text = "Maskinen och dess importerade SSH-nyckel tas bort från mobilen.",
    )
  }

  val `lambda$-1004311889`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Koppla från",
    )
  }

  val `lambda$1521183793`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  /**
   * The body text of the disconnect dialog, stating that only this SSH session ends and that
   * programs not kept in something like tmux may end with it.
   */
  val `lambda$522992951`: @Composable () -> Unit = {
    Text(
      text = "Bara denna SSH-session avslutas. Övriga sessioner fortsätter. Program i sessionen kan också avslutas om de inte körs i exempelvis tmux.",
    )
  }

  /**
   * This label, together with the "Avbryt" and the title below it, belong to the prompt that asks
   * whether to trust the server.
   */
  val `lambda$2018015024`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Lita på och anslut",
    )
  }

  val `lambda$-1932124110`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  val `lambda$706736951`: @Composable () -> Unit = {
    Text(
      text = "Lita på servern?",
    )
  }

  val `lambda$-609685868`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Stäng",
    )
  }

  /**
   * The title of a failure dialog, which is closed with the "Stäng" label above.
   */
  val `lambda$867417051`: @Composable () -> Unit = {
    Text(
      text = "Det gick inte",
    )
  }

  /**
   * A bare "×" glyph with no contentDescription, so accessibility services only get the glyph
   * itself. Compare the "+" of newSessionLabel.
   */
  val `lambda$634758531`: @Composable () -> Unit = {
    Text(
      text = "×",
      color = Mint,
      fontSize = 20.sp,
    )
  }

  val newSessionLabel: @Composable RowScope.() -> Unit = {
    Text(
      "+",
      modifier = Modifier.semantics { contentDescription =
          "Öppna maskinlistan för en ny SSH-session"
      },
      fontSize = 18.sp,
    )
  }

  val `lambda$2047683368`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Spara",
    )
  }

  val `lambda$14289322`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  /**
   * This label and the three after it are the form fields for name, host or IP, port and user
   * name, in that order.
   */
  val `lambda$-2144621504`: @Composable () -> Unit = {
    Text(
      text = "Namn",
    )
  }

  val `lambda$-703857161`: @Composable () -> Unit = {
    Text(
      text = "IP-adress eller värdnamn",
    )
  }

  val `lambda$-125091016`: @Composable () -> Unit = {
    Text(
      text = "Port",
    )
  }

  val `lambda$453675129`: @Composable () -> Unit = {
    Text(
      text = "Användarnamn",
    )
  }

  val `lambda$1723785966`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Anslut",
    )
  }

  val `lambda$1017189360`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  val `lambda$-1193982497`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ta bort sparad nyckel",
    )
  }

  /**
   * The passphrase label says it is only needed if the key has one.
   */
  val `lambda$1283034017`: @Composable () -> Unit = {
    Text(
      text = "Nyckelns lösenfras (om den har en)",
    )
  }

  val `lambda$1075628458`: @Composable () -> Unit = {
    Text(
      text = "Lösenord",
    )
  }

  val `lambda$-901561945`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Kopiera synlig terminal",
    )
  }

  val `lambda$825583017`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }

  /**
   * This title and the body below it explain that the latest answer cannot be marked off, and that
   * no text has been copied yet.
   */
  val `lambda$1309355054`: @Composable () -> Unit = {
    Text(
      text = "Senaste svaret kan inte avgränsas",
    )
  }

  val `lambda$25443887`: @Composable () -> Unit = {
    Text(
      text = "I interaktiva program som Codex kan terminalen ritas om. Om kommandots gräns är osäker eller inget nytt svar finns kan du i stället kopiera den synliga terminalen. Ingen text har kopierats ännu.",
    )
  }

  /**
   * The three copy choices cover the latest answer, the visible terminal and everything.
   */
  val `lambda$-1238137400`: @Composable () -> Unit = {
    Text(
      text = "Kopiera senaste svaret",
    )
  }

  val `lambda$-977201857`: @Composable () -> Unit = {
    Text(
      text = "Kopiera synlig terminal",
    )
  }

  val `lambda$-1130974912`: @Composable () -> Unit = {
    Text(
      text = "Kopiera allt",
    )
  }

  val `lambda$350799697`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Klistra in",
    )
  }

  val `lambda$-919337615`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Starta Codex",
    )
  }

  val `lambda$28121242`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Codex YOLO",
    )
  }

  val `lambda$859366010`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Tangentbord",
    )
  }

  /**
   * Reconnecting opens a new session, as the label says.
   */
  val `lambda$1253863021`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Anslut igen · ny session",
    )
  }

  val `lambda$776846201`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Kör kommandot",
    )
  }

  val `lambda$1444228091`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Avbryt",
    )
  }
}

/**
 * A file-private alias for norroroMint, used for the colour of the "×" glyph.
 */
private val Mint = norroroMint
