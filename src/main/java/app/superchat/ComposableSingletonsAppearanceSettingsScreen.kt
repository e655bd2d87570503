/*
 * Supplies fixed composable content for the appearance settings screen: a top-bar title and icon,
 * two lazy-list header items, three RowScope text labels, a badge text and three PIN labels. Each
 * lambda is stored once as a val on a singleton object, so callers pass the same instance on every
 * recomposition instead of creating a new lambda. None takes parameters. Output varies only with
 * theme typography, the shared color values and appearanceGlobalSoonLabel().
 */
package app.superchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Shared, state-free composable lambdas used by the appearance settings screen. */
internal object ComposableSingletonsAppearanceSettingsScreenKt {

    /**
     * The title is limited to one line and ellipsized, and heading semantics let accessibility
     * services jump to it.
     */
    val `lambda$327203703`: @Composable () -> Unit = { Text(text = "Настройки", style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.semantics { heading() }) }

    /**
     * The content description gives screen readers a label for an icon that has no visible text.
     */
    val `lambda$213472279`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }

    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list. The
     * column places 7.dp between each of its three texts.
     */
    val `lambda$-713043939`: @Composable LazyItemScope.() -> Unit = { Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(
                    text = "НАСТРОЙКИ · ОФОРМЛЕНИЕ",
                    color = androidPrimary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
                // This headline is also marked as a heading, so the screen exposes two heading
                // nodes.
                Text(
                    text = "Выберите настроение интерфейса",
                    color = androidInk,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.semantics { heading() }
                )
                // The body text is plain content with no semantics modifier, so it is read in
                // normal order after the headline.
                Text(
                    text = "Выберите базовое оформление или Суперчат со шрифтом Montserrat. Тёмное и альтернативное оформление появятся позже.",
                    color = androidMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } }

    /**
     * The row fills the width and uses SpaceBetween, so the label sits at the start and the badge
     * at the end, both centered vertically.
     */
    val `lambda$-695033450`: @Composable LazyItemScope.() -> Unit = { Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "ДОПОЛНИТЕЛЬНОЕ ОФОРМЛЕНИЕ",
                    color = androidMeta,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold
                )
                // The padding is on the inner Text, so the rounded background extends 10.dp and
                // 6.dp around the label.
                Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFEEE8DC)) {
                    Text(
                        text = appearanceGlobalSoonLabel(),
                        color = androidMeta,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }
            } }

    /**
     * The RowScope receiver matches slots that lay their content out in a Row.
     */
    val `lambda$-545397796`: @Composable RowScope.() -> Unit = { Text(text = "Сохранить") }

    val `lambda$1907093786`: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    val `lambda$672487633`: @Composable RowScope.() -> Unit = { Text(text = "Выйти") }

    val `lambda$1328887573`: @Composable () -> Unit = { val soon = appearanceGlobalSoonLabel()
                Text(
                    text = soon,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = androidMeta,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                ) }

    /**
     * These three PIN labels are plain text with no styling, so they take their look from the slot
     * they are placed in.
     */
    val `lambda$1421031725`: @Composable () -> Unit = { Text(text = "Повторите PIN") }

    val `lambda$-1072033852`: @Composable () -> Unit = { Text(text = "Новый PIN") }

    val `lambda$-730434123`: @Composable () -> Unit = { Text(text = "PIN приложения") }
}
