/*
 * Holds fixed pieces of Compose UI, each one a lambda stored in a val of a single internal object,
 * for screens to pass into slot parameters. The receiver type of each lambda decides where it
 * fits. RowScope lambdas match button content slots, LazyItemScope lambdas match lazy-list item
 * content, and plain lambdas fit label, title, text and icon slots. No lambda takes parameters.
 * Because the object creates each val only once, every caller and every recomposition receives the
 * same lambda instance.
 */
package app.superchat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Poll
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Kotlin initialises these vals together the first time the object is accessed, and they are then
 * shared by all callers. Several entries draw identical content, such as the many "Отмена"
 * buttons, but each is a separate instance. Editing one of their texts therefore leaves the others
 * unchanged.
 */
internal object ComposableSingletons {

  /**
   * The androidError colour marks this confirm action as destructive. The RowScope receiver lets
   * it go straight into a button's content slot without wrapping.
   */
  internal val deleteConfirmButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Удалить", color = androidError)
    }

  internal val cancelButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  /**
   * Its plain () -> Unit type fits a dialog's title or text slot, which is where a question like
   * this can go, rather than inside a button.
   */
  internal val deleteMessagesQuestion: @Composable () -> Unit =
    @Composable {
      Text(text = "Удалить выбранные сообщения?")
    }

  internal val cancelDialogButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  internal val forwardMessageLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Переслать сообщение")
    }

  /**
   * Draws nothing at all. It can fill a slot that requires content while leaving that area blank.
   */
  internal val emptyContent: @Composable () -> Unit =
    @Composable {}

  internal val cancelTextButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  internal val complaintReasonLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Причина жалобы")
    }

  internal val openDocumentQuestion: @Composable () -> Unit =
    @Composable {
      Text(text = "Открыть документ?")
    }

  internal val openDocumentButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Открыть")
    }

  internal val cancelActionButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  /**
   * Unlike the icons further down that pair with text, this one carries a contentDescription.
   * Accessibility services have only this description to announce, since the icon stands alone.
   */
  internal val cancelSelectionIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Отменить выделение",
      )
    }

  internal val copySelectedIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.ContentCopy,
        contentDescription = "Скопировать выбранные сообщения",
      )
    }

  /**
   * This is the only icon in the selection group tinted with androidError, which sets the delete
   * action apart from cancel and copy.
   */
  internal val deleteSelectedIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "Удалить выбранные сообщения",
        tint = androidError,
      )
    }

  /**
   * Wraps ChatConnectionBanner so it can be handed to a lazy list as one item's content. Whatever
   * the banner shows comes from that function, not from this object.
   */
  internal val chatConnectionBannerItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      ChatConnectionBanner()
    }

  internal val cancelEditTextButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отменить")
    }

  /**
   * Works the same way as chatConnectionBannerItem, but for ChatLoadingBanner.
   */
  internal val chatLoadingBannerItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
      ChatLoadingBanner()
    }

  internal val retryButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Повторить")
    }

  internal val stopTransferButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Остановить передачу")
    }

  /**
   * The icon and text sit side by side in the button's row. The leading space in " Ответить" is
   * the only gap between them. The icon has a null contentDescription, so only the text is
   * announced.
   */
  internal val replyWithIconButton: @Composable RowScope.() -> Unit =
    @Composable {
      Icon(Icons.AutoMirrored.Outlined.Reply, null)
      Text(text = " Ответить")
    }

  internal val forwardWithIconButton: @Composable RowScope.() -> Unit =
    @Composable {
      Icon(Icons.AutoMirrored.Outlined.Forward, null)
      Text(text = " Переслать")
    }

  /**
   * All five icons from here through chatActionsIcon use the androidInk tint. Each keeps its own
   * contentDescription because none of them has visible text beside it.
   */
  internal val backIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Назад",
        tint = androidInk,
      )
    }

  internal val audioCallIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Call,
        contentDescription = "Аудиозвонок",
        tint = androidInk,
      )
    }

  internal val videoCallIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Videocam,
        contentDescription = "Видеозвонок",
        tint = androidInk,
      )
    }

  internal val createPollIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Poll,
        contentDescription = "Создать опрос",
        tint = androidInk,
      )
    }

  internal val chatActionsIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.MoreVert,
        contentDescription = "Действия чата",
        tint = androidInk,
      )
    }

  /**
   * From here the entries alternate between a text label and a bare icon. Each icon passes a null
   * contentDescription, so the icon is treated as decorative and its label names the action.
   */
  internal val audioCallLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Аудиозвонок")
    }

  internal val callIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Call, null)
    }

  internal val videoCallLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Видеозвонок")
    }

  internal val videoIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Videocam, null)
    }

  internal val createPollLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Создать опрос")
    }

  internal val pollIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Poll, null)
    }

  internal val personalRemindersLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Личные напоминания")
    }

  internal val notificationsIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Notifications, null)
    }

  internal val sendLaterLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Отправить позже")
    }

  internal val scheduledMessagesLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Отложенные сообщения")
    }

  internal val chatInfoLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Информация о чате")
    }

  internal val moreVertIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.MoreVert, null)
    }

  /**
   * A RowScope button content, unlike the plain labels just above it, so it belongs in a button
   * rather than a menu row.
   */
  internal val callLabelButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Позвонить")
    }

  /**
   * The 8.dp padding is applied before Icon's default 24.dp size, so the total footprint is 40.dp
   * square. The white tint is fixed and does not follow the theme. This icon keeps a description
   * even though it is the same glyph as replyIcon.
   */
  internal val replyIconWhite: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.Reply,
        contentDescription = "Ответить",
        modifier = Modifier.padding(8.dp),
        tint = Color.White,
      )
    }

  /**
   * Draws a bare "+" as button content. plusButton further down draws the same thing as a separate
   * instance.
   */
  internal val plusTextButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "+")
    }

  internal val replyLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Ответить")
    }

  internal val replyIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.AutoMirrored.Outlined.Reply, null)
    }

  internal val selectLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Выбрать")
    }

  internal val checkIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.CheckCircleOutline, null)
    }

  internal val selectReactionLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Выбрать реакцию")
    }

  internal val forwardLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Переслать")
    }

  internal val forwardIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.AutoMirrored.Outlined.Forward, null)
    }

  internal val copyTextLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Копировать текст")
    }

  internal val copyIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.ContentCopy, null)
    }

  internal val editLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Изменить")
    }

  internal val editIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Edit, null)
    }

  /**
   * This label and deleteIcon below it both use androidError, so the red delete row stands apart
   * from the other message actions.
   */
  internal val deleteLabelError: @Composable () -> Unit =
    @Composable {
      Text(text = "Удалить", color = androidError)
    }

  internal val deleteIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Delete, null, tint = androidError)
    }

  internal val complainLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Пожаловаться")
    }

  /**
   * Like the other icons in this run, this one has a null contentDescription and relies on
   * complainLabel's text for meaning.
   */
  internal val flagIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Outlined.Flag, null)
    }

  internal val resendLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Повторить отправку")
    }

  internal val plusButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "+")
    }

  internal val retryTextButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Повторить")
    }

  /**
   * Button content for finishing a poll. The poll-creation labels that follow use plain lambdas
   * for the dialog title and field label, and RowScope lambdas for buttons.
   */
  internal val finishPollButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Завершить опрос")
    }

  internal val newPollLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Новый опрос")
    }

  internal val questionLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Вопрос")
    }

  internal val addOptionButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Добавить вариант")
    }

  internal val cancelOptionButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  /**
   * Shows the same text as personalRemindersLabel, but as its own instance, so the two can be
   * changed independently.
   */
  internal val personalRemindersHeading: @Composable () -> Unit =
    @Composable {
      Text(text = "Личные напоминания")
    }

  internal val updateButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Обновить")
    }

  internal val editButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Изменить")
    }

  internal val deleteButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Удалить")
    }

  internal val deleteItemButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Удалить")
    }

  internal val cancelEditButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  /**
   * A close glyph with its own description, for an icon-only button where no text is present to be
   * read.
   */
  internal val closeCancelIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "Отменить",
      )
    }

  /**
   * Tinted with androidMuted instead of androidInk, so this icon is drawn in a different colour
   * from the top-row icons above.
   */
  internal val attachFileIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.AttachFile,
        contentDescription = "Прикрепить файл",
        tint = androidMuted,
      )
    }

  /**
   * Draws a 36.dp by 4.dp bar. Its 2.dp corner radius is half the height, so both ends are fully
   * rounded. Padding comes before size in the modifier chain, so the 10.dp and 12.dp sit outside
   * the bar and the total height is 26.dp. The background, applied after size, colours only the
   * 36.dp by 4.dp area.
   */
  internal val handleBox: @Composable () -> Unit =
    @Composable {
      Box(
        modifier = Modifier
          .padding(top = 10.dp, bottom = 12.dp)
          .size(width = 36.dp, height = 4.dp)
          .background(
            color = androidBorderStrong,
             shape = RoundedCornerShape(2.dp),
           ),
       )
     }

  /**
   * Uses the same arrow as backIcon but without a tint, so it takes the default colour from its
   * surroundings. Its description differs to name the destination.
   */
  internal val backToMembersIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "Назад к участникам",
      )
    }

  /**
   * Each of the four empty-state items passes a fixed message to RoomInfoEmptyState as a lazy-list
   * item. Only the text differs between them.
   */
  internal val membersEmptyState: @Composable LazyItemScope.() -> Unit =
    @Composable {
      RoomInfoEmptyState("Список участников пока недоступен.")
    }

  internal val memberActionsButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Действия с участниками")
    }

  internal val mediaEmptyState: @Composable LazyItemScope.() -> Unit =
    @Composable {
      RoomInfoEmptyState("В этом чате пока нет изображений или видео.")
    }

  /**
   * Lazy-list item content with a fixed heading text. Any behaviour beyond the arguments given
   * here lives in RoomInfoSectionHeading.
   */
  internal val linksHeading: @Composable LazyItemScope.() -> Unit =
    @Composable {
      RoomInfoSectionHeading("Ссылки", null)
    }

  internal val linksEmptyState: @Composable LazyItemScope.() -> Unit =
    @Composable {
      RoomInfoEmptyState("Ссылок в истории этого чата пока нет.")
    }

  internal val filesEmptyState: @Composable LazyItemScope.() -> Unit =
    @Composable {
      RoomInfoEmptyState("В этом чате пока нет документов или аудиофайлов.")
    }

  internal val cancelSheetButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  /**
   * Draws nothing, exactly like emptyContent, but as a separate instance.
   */
  internal val placeholderContent: @Composable () -> Unit =
    @Composable {}

  internal val cancelGroupButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Отмена")
    }

  internal val groupNameLabel: @Composable () -> Unit =
    @Composable {
      Text(text = "Название группы")
    }

  /**
   * Button content with save text for the group-name form, placed between the groupNameLabel field
   * label and the group menu actions below.
   */
  internal val saveNameButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Сохранить название")
    }

  internal val deleteMenuButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Удалить")
    }

  internal val complainButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Пожаловаться")
    }

  /**
   * Plain text with no error colour, unlike deleteConfirmButton, so the leave action looks the
   * same as the ordinary buttons.
   */
  internal val leaveGroupButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Выйти из группы")
    }

  /**
   * closeSheetButton and closeDialogButton below it draw the same "Закрыть" text but are separate
   * instances.
   */
  internal val closeSheetButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Закрыть")
    }

  internal val closeDialogButton: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = "Закрыть")
    }

  /**
   * The padding adds 24.dp to the width and 16.dp to the height around the text. The style is read
   * from MaterialTheme when the label is composed, so it follows whatever theme encloses the place
   * where it is shown. The text ends in a single ellipsis character, not three dots.
   */
  internal val connectingLabel: @Composable () -> Unit =
    @Composable {
      Text(
        text = "Подключение…",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = androidMuted,
        style = MaterialTheme.typography.labelMedium,
      )
    }
}
