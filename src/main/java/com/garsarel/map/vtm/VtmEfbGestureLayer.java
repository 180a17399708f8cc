/*
 * A vector layer added to the VTM map only to receive its gestures; it passes each one to
 * VtmEfbMap.onGesture, whose result decides whether the gesture is consumed.
 */
package com.garsarel.map.vtm;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.VectorLayer;

public class VtmEfbGestureLayer extends VectorLayer implements GestureListener {
	private VtmEfbMap mVtmEfbMap = null;
	public VtmEfbGestureLayer(VtmEfbMap map) {
		super(map.getVtmMap());
		mVtmEfbMap = map;
	}

	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		return mVtmEfbMap.onGesture(g, e);
	}
	

}
