/*
 * Stand-in for sun.awt.DrawingSurface, which later JDKs no longer have: the
 * interface a Windows AWT peer implemented to hand out its native drawing
 * surface. Native window handles are Windows-only; no peer here implements it.
 */
package sun.awt;

public interface DrawingSurface {
	DrawingSurfaceInfo getDrawingSurfaceInfo();
}
