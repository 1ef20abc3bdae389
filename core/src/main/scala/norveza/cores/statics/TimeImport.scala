/*
 * Models a time span or instant as a whole number of nanoseconds, with arithmetic, ordering,
 * formatting and conversions to and from Scala, JavaFX and java.util time types. Implicit classes
 * let plain numbers multiply the unit constants (5*second), and TimeSyntaxSugar chains units so
 * each number followed by h, m, s or ms adds to a running total. Each unit constant is built from
 * the one before it, starting at nanosecond. ImportTrait re-exposes these members, so a class that
 * mixes it in gets the same syntax without an import.
 */
package norveza.cores.statics

import scala.concurrent.duration.Duration
import scala.concurrent.duration.FiniteDuration

object TimeImport{
	// used for eg 5 * millisecond
	implicit class HelperToTime(x:Int){
		def *(time:Time) = time * x
	}
	object Time{
		/**
		 * Null maps to null in both directions instead of throwing.
		 */
		implicit def scalaDurationToTime(duration:Duration):Time = if(duration == null) null else duration.toNanos * nanosecond
		implicit def timeToScalaDuration(time:Time):FiniteDuration = if(time == null) null else Duration.fromNanos(time.nanos)
		
		/**
		 * JavaFX durations count milliseconds as a Double, so any part below a nanosecond is
		 * truncated; going back, time / millisecond keeps fractions, e.g. 1500 microseconds gives
		 * 1.5 ms.
		 */
		implicit def javafxDurationToTime(duration: javafx.util.Duration): Time = if(duration == null) null else duration.toMillis * millisecond
		implicit def timeToJavafxDuration(time: Time): javafx.util.Duration = if(time == null) null else new javafx.util.Duration(time / millisecond)
	}
	@SerialVersionUID(7227162613240923396L)
	case class Time private[cores](/** in nanoseconds */nanos:Long) extends Serializable with Ordered[Time]{
		/**
		 * Fractions of a nanosecond are truncated toward zero, e.g. 3 ns * 0.5 gives 1 ns.
		 */
		def *(x:Double):Time = new Time((x * nanos).toLong)
		def *(x:Long):Time = new Time(x * nanos)
		def /(x:Double):Time = new Time((nanos / x).toLong)
		def /(x:Long):Time = new Time(nanos / x)
		/**
		 * Gives the exact ratio, e.g. 1500 ms / second = 1.5, where div below gives 1.
		 */
		def /(x:Time):Double = nanos.toDouble / x.nanos.toDouble
		/** like (/) but rounds the result towards 0 */
		def div(x:Time):Long = nanos / x.nanos
		/**
		 * Follows Long remainder, so the result takes the sign of this value.
		 */
		def %(x:Time):Time = new Time(nanos % x.nanos)
		
		def +(x:Time):Time = new Time(nanos + x.nanos)
		def -(x:Time):Time = new Time(nanos - x.nanos)
		def min(x:Time):Time = if(x < this) x else this
		def max(x:Time):Time = if(x > this) x else this
		def unary_- :Time = this * -1
		
		def compare(that:Time): Int = (nanos-that.nanos).signum
		
		def toDate:java.util.Date = new java.util.Date(this div millisecond)
		/**
		 * Each field first drops the larger units with % and then counts its own with div, e.g.
		 * 90061001 ms gives "1 days 01:01:01.001"; hours, minutes and seconds are padded to two
		 * digits and milliseconds to three.
		 */
		def toTimeString:String = {
			val days = this div day
			val hours = (this % day) div hour
			val minutes = (this % hour) div minute
			val seconds = (this % minute) div second
			val milliseconds = (this % second) div millisecond
			val stringHours = if(hours < 10) "0"+hours else hours.toString
			val stringMinutes = if(minutes < 10) "0"+minutes else minutes.toString
			val stringSeconds = if(seconds < 10) "0"+seconds else seconds.toString
			val stringMilliseconds = if(milliseconds < 10) "00"+milliseconds else if(milliseconds < 100) "0"+milliseconds else milliseconds.toString
			if(days != 0){
				s"$days days $stringHours:$stringMinutes:$stringSeconds.$stringMilliseconds"
			}else{
				s"$stringHours:$stringMinutes:$stringSeconds.$stringMilliseconds"
			}
		}
		def toDateString:String = this.toDate.toString
		override def toString = {
			// Spans from zero to one day inclusive print as a clock, and spans down to minus one
			// day print as "-" plus the positive form, e.g. -90 s gives "-00:01:30.000"; anything
			// else is shown as a date counted from the epoch.
			if(this >= 0*second && this <= day)
				toTimeString
			else if(this < 0*second && this >= -day)
				"-"+(-this).toString
			else
				toDateString
		}
	}
	/**
	 * last holds the number still waiting for a unit and acc the total so far, e.g. 1.h(30).m
	 * becomes (30, 1 hour) and then 1 hour 30 minutes.
	 */
	private[cores] case class TimeSyntaxSugar(last:Double, acc:Time){
		def h:Time = acc + last*hour
		def h(x:Double):TimeSyntaxSugar = TimeSyntaxSugar(x, acc + last*hour)
		def m:Time = acc + last*minute
		def m(x:Double):TimeSyntaxSugar = TimeSyntaxSugar(x, acc + last*minute)
		def s:Time = acc + last*second
		def s(x:Double):TimeSyntaxSugar = TimeSyntaxSugar(x, acc + last*second)
		def ms:Time = acc + last*millisecond
		def ms(x:Double):TimeSyntaxSugar = TimeSyntaxSugar(x, acc + last*millisecond)
	}
	implicit class HelperToTimeDouble(x: Double){
		def *(time: Time): Time = new Time((x * time.nanos).toLong)
	}
	implicit class addToTimeToDate(date:java.util.Date){
		def toTime:Time = date.getTime*millisecond
	}
	/** factor to make eg 5L*minute work */
	implicit class HelperToTimeLong(x:Long){
		def *(time:Time):Time = time * x
	}
	implicit class ExtendAnyRefWait(ref:AnyRef){
		/**
		 * Splits the time into whole milliseconds plus the leftover nanoseconds (0 to 999999), as
		 * Object.wait(long, int) expects, e.g. 2.5 ms gives wait(2, 500000); the caller must hold
		 * ref's monitor.
		 */
		def wait(time:Time):Unit={
			val ms = time div millisecond
			val ns = ((time % millisecond) div nanosecond).toInt
			ref.wait(ms, ns)
		}
	}
	/**
	 * Orders by nanos, so sorted, min and max work on collections of Time.
	 */
	implicit val timeOrdering:Ordering[Time] = Ordering.by(_.nanos)
	
	val nanosecond  = new Time(1)
	val microsecond = 1000*nanosecond
	val millisecond = 1000*microsecond
	val second      = 1000*millisecond
	val minute      = 60*second
	val hour        = 60*minute
	val day         = 24*hour
	val week        = 7*day
	val month       = 30*day // approximated as 30 days
	val year        = 365*day // approximated as 365 days
	
	/**
	 * The chain starts with an empty total, and the number becomes the first value awaiting a
	 * unit.
	 */
	implicit def toTimeSugarInt(x:Int):TimeSyntaxSugar    = new TimeSyntaxSugar(x, Time(0))
	implicit def toTimeSugarDouble(x:Double):TimeSyntaxSugar = new TimeSyntaxSugar(x, Time(0))
	
	
	/**
	 * Uses the same millisecond and nanosecond split as wait above.
	 */
	def sleep(time:Time):Unit = Thread.sleep(time div millisecond, ((time % millisecond) div nanosecond).toInt)
	/**
	 * The resolution is limited to milliseconds by currentTimeMillis.
	 */
	def systemTime:Time = System.currentTimeMillis() * millisecond
	
	trait ImportTrait{
		type HelperToTime = TimeImport.HelperToTime
		implicit def HelperToTime(x: Int): norveza.cores.statics.TimeImport.HelperToTime = TimeImport.HelperToTime(x)
		/**
		 * Exposes the companion object, with its implicit conversions, as Time inside any class
		 * that mixes this trait in.
		 */
		lazy val Time = TimeImport.Time
		type Time = TimeImport.Time
		type TimeSyntaxSugar = TimeImport.TimeSyntaxSugar
		type HelperToTimeDouble = TimeImport.HelperToTimeDouble
		implicit def HelperToTimeDouble(x: Double): norveza.cores.statics.TimeImport.HelperToTimeDouble = TimeImport.HelperToTimeDouble(x)
		type addToTimeToDate = TimeImport.addToTimeToDate
		implicit def addToTimeToDate(date: java.util.Date): norveza.cores.statics.TimeImport.addToTimeToDate = TimeImport.addToTimeToDate(date)
		type HelperToTimeLong = TimeImport.HelperToTimeLong
		implicit def HelperToTimeLong(x: Long): norveza.cores.statics.TimeImport.HelperToTimeLong = TimeImport.HelperToTimeLong(x)
		type ExtendAnyRefWait = TimeImport.ExtendAnyRefWait
		implicit def ExtendAnyRefWait(ref: AnyRef): norveza.cores.statics.TimeImport.ExtendAnyRefWait = TimeImport.ExtendAnyRefWait(ref)
		implicit val timeOrdering: Ordering[Time] = TimeImport.timeOrdering
		val nanosecond: Time = TimeImport.nanosecond
		val microsecond: Time = TimeImport.microsecond
		val millisecond: Time = TimeImport.millisecond
		val second: Time = TimeImport.second
		val minute: Time = TimeImport.minute
		val hour: Time = TimeImport.hour
		val day: Time = TimeImport.day
		val week: Time = TimeImport.week
		val month: Time = TimeImport.month
		val year: Time = TimeImport.year
		implicit def toTimeSugarInt(x: Int): norveza.cores.statics.TimeImport.TimeSyntaxSugar = TimeImport.toTimeSugarInt(x)
		implicit def toTimeSugarDouble(x: Double): norveza.cores.statics.TimeImport.TimeSyntaxSugar = TimeImport.toTimeSugarDouble(x)
		def sleep(time: Time): Unit = TimeImport.sleep(time)
		def systemTime: norveza.cores.statics.TimeImport.Time = TimeImport.systemTime
	}
}
