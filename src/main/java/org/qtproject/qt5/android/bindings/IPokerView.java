/*
 * Operations a poker view offers for its saved snapshot image.
 */
package org.qtproject.qt5.android.bindings;

public interface IPokerView {
    void removeSnapshot();
    void enableSnapshooting(boolean isEnabledSnapshooting);
}
