/*
 * Holds the arrow, colour and thickness settings for a line shape and applies them to an MPolyline
 * in one call. Callers set the fields through the setters first, then call
 * handleGraphicsGenericLines. That call scales the arrow sizes, picks arrow flags by direction and
 * style, and chooses the line and fill colours. It sets a thickness only when the scaled value
 * exceeds the base bond thickness in MolBondInfo. Nothing is reset afterwards, so one instance can
 * be applied to several polylines.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

/**
 * MPolyline Info
 */
public class MPolylineInfo {

	/**
	 * Raw arrow length; handleGraphicsGenericLines divides it by 12.5 before use, so 25.0 becomes
	 * an arrow length of 2.0.
	 */
	private double					arrowLength	= 0.0;
	/**
	 * Raw arrow width, divided by 10.0 on use, so 15.0 becomes 1.5.
	 */
	private double					arrowWidth	= 0.0;
	private int						arrowDir	= 0;
	private int						arrowStyle	= 0;
	private Color					penColor	= null;
	private Color					fillColor	= null;
	private double					thickness	= 0.0;

	public void setArrowLength(double arrowLength) {
		this.arrowLength = arrowLength;
	}

	public void setArrowWidth(double arrowWidth) {
		this.arrowWidth = arrowWidth;
	}

	public void setArrowDir(int arrowDir) {
		this.arrowDir = arrowDir;
	}

	public void setArrowStyle(int arrowStyle) {
		this.arrowStyle = arrowStyle;
	}

	public void setPenColor(Color penColor) {
		this.penColor = penColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public void setThickness(double thickness) {
		this.thickness = thickness;
	}

	/**
	 * 播放MPolyline
	 */
	public void handleGraphicsGenericLines(MPolyline mPolyline) {
		double arrowLength = this.arrowLength / 12.5;
		double arrowWidth = this.arrowWidth / 10.0;
		int arrowDir = this.arrowDir, arrowStyle = this.arrowStyle;
		// Index 1 passed to the MPolyline setters is used for the end of the line and index 0 for
		// the start, as the branch comments describe. Direction 0 only sets flags on index 1 and
		// leaves the sizes alone, and any direction outside 0 to 5 changes no arrow at all.
		if (arrowDir == 0) {
			// 普通箭头
			mPolyline.setArrowFlags(1, 6);
		} else if (arrowDir == 1) {
			// 在线的结束端添加箭头
			if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
			}
			if (arrowStyle >= 10 && arrowStyle <= 14) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
				mPolyline.setArrowFlags(1, 2);
			}
		} else if (arrowDir == 2) {
			// 在线的开始端添加箭头
			if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)) {
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(0, 1);
			}
			if (arrowStyle >= 10 && arrowStyle <= 14) {
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(0, 5);
			}
		} else if (arrowDir == 3) {
			// 在线的起始点和结束点处同时添加箭头
			if ((arrowStyle >= 1 && arrowStyle <= 5) || (arrowStyle >= 15 && arrowStyle <= 17)) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(0, 1);
			}
			if (arrowStyle >= 10 && arrowStyle <= 14) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(1, 2);
				mPolyline.setArrowFlags(0, 5);
			}
		} else if (arrowDir == 4 || arrowDir == 5) {
			// 4.Arrow Head(Head Only)--在端点只添加箭头头
			// 5.Hollow Arrow Head--虚线
			if (arrowStyle >= 1 && arrowStyle <= 5) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(0, 1);
			} else if (arrowStyle >= 10 && arrowStyle <= 14) {
				mPolyline.setArrowWidth(1, arrowWidth);
				mPolyline.setArrowLength(1, arrowLength);
				mPolyline.setArrowWidth(0, arrowWidth);
				mPolyline.setArrowLength(0, arrowLength);
				mPolyline.setArrowFlags(1, 2);
				mPolyline.setArrowFlags(0, 5);
			}
		}
		// A fill colour is honoured only for rectangles, where the pen colour becomes the outline
		// and the fill colour the background. For any other polyline, or when no fill is set, only
		// the pen colour is applied, and it may be null.
		if (fillColor != null && mPolyline instanceof MRectangle) {
			((MRectangle) mPolyline).setLineColor(penColor);
			((MRectangle) mPolyline).setBackground(fillColor);
		} else {
			// penColor
			mPolyline.setColor(penColor);
		}
		// thickness
		double thickness = MolBondInfo.round(this.thickness * 0.009142857142857144, 2);
		// Example: thickness 10 scales to 0.0914 and rounds to 0.09, which is above 0.064, so it
		// is set. Thickness 7 scales to 0.064 and rounds to 0.06, so the polyline keeps its own
		// thickness.
		if (thickness > MolBondInfo.MRV_BASE_THICKNESS) {
			mPolyline.setThickness(thickness);
		}
	}
}
