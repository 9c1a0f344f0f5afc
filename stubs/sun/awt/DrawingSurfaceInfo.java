/*
 * Stand-in for sun.awt.DrawingSurfaceInfo, which later JDKs no longer have: the
 * lockable description of a Windows AWT peer's native drawing surface (the
 * object its window handle is read from). Native window handles are Windows-only.
 */
package sun.awt;

public interface DrawingSurfaceInfo {
	int lock();

	void unlock();

	Object getSurface();
}
