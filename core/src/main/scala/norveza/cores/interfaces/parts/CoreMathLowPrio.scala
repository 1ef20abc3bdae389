package norveza.cores.interfaces.parts

import _root_.javafx.geometry

import scala.language.implicitConversions

/**
 * Implicits inherited from a parent trait rank below those in the subclass, so these Point
 * conversions lose to CoreMath's tuple extensions.
 */
trait CoreMathLowPrio {
	this: CoreMath ⇒

	/**
	 * Converts a two dimensional tuple to a [[Point2D]].
	 *
	 * @param x the tuple to convert.
	 *
	 * @return the new converted point
	 */
	implicit def Double2Topoint2(x: (Double, Double)) = new geometry.Point2D(x._1, x._2)

	/**
	 * Converts a three dimensional tuple to a [[Point3D]].
	 *
	 * @param x the tuple to convert.
	 *
	 * @return the new converted point
	 */
	implicit def Double3Topoint3(x: (Double, Double, Double)) = new geometry.Point3D(x._1, x._2, x._3)
}
