/*
 * Renders markdown notification texts to HTML with commonmark.
 */
package notifications.markdown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.springframework.stereotype.Component;

@Component
public class MarkdownRenderer {

  /**
   * The parser and the renderer are built once with default settings and reused on every call.
   */
  private final Parser parser = Parser.builder().build();
  private final HtmlRenderer renderer = HtmlRenderer.builder().build();

  /**
   * The text is parsed into a node tree and then rendered; for example "*active*" becomes
   * "<p><em>active</em></p>\n", as SecurityTest expects.
   */
  public String toHtml(String markdown) {
    return renderer.render(parser.parse(markdown));
  }
}
