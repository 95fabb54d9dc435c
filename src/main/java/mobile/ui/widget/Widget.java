package mobile.ui.widget;

/**
 * A view that a scene is entered from; no scene reads it yet.
 */
public class Widget {
}
