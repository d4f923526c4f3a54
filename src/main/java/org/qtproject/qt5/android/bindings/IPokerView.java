/*
 * Lets a poker view switch snapshot capture on or off and delete its saved snapshot.
 */
package org.qtproject.qt5.android.bindings;

public interface IPokerView {
	void removeSnapshot();
	void enableSnapshooting(boolean enable);
}
