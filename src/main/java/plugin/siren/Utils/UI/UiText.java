package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Puts a {@link Message} of unknown make (one an addon hands in, say) on an element's text. A
 * plain {@code .Text} shows only a bare string or key, so the message goes to the element's
 * {@code .TextSpans}, which renders parameters, colours and inserted parts; no message clears the text.
 */
public final class UiText {

    private static final String TEXT = ".Text";

    private UiText() {}

    /** @param selector the element's {@code .Text} property, e.g. {@code "#List[0] #Name.Text"} */
    public static void setText(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector,
                               @Nullable Message text) {
        if (text == null) {
            commandBuilder.set(selector, "");
            return;
        }
        String spans = selector.endsWith(TEXT)
                ? selector.substring(0, selector.length() - TEXT.length()) + ".TextSpans"
                : selector;
        commandBuilder.set(spans, text);
    }
}
