/*
 * Answers the listed browser routes with a server-side forward to the app's entry page, so the
 * address bar keeps the original path.
 */
package notifications.api;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class SpaController {

  // Client-side routes: hand back index.html so the single-page app can render them.
  @GetMapping({"/new", "/edit/{id}", "/logged-out", "/not-allowed"})
  public String spa() {
    return "forward:/index.html";
  }
}
