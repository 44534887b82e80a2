// Stand-in for cn.hzw.doodle.DoodleShape (Doodle library, not served): the shapes a stroke can take.
package cn.hzw.doodle;

public enum DoodleShape {
    HAND_WRITE, ARROW, LINE, HOLLOW_CIRCLE, FILL_CIRCLE, HOLLOW_RECT, FILL_RECT
}
