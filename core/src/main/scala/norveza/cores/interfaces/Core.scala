package norveza.cores.interfaces

import parts._
import norveza.cores.interfaces.parts.javafx.CoreJavaFX
import norveza.cores.interfaces.parts.testing.CoreTesting

/**
 * A collection of traits that together constitute a core of NorveZa.<br/>
 * This allows, any possible core of NorveZa to be as generic as possible in its implementation, and yet to bundle all the components in a common interface containing all the necessary things required by users of a core.
 */
trait Core
  extends CoreAbout
  with CoreConstructors
  with CoreDelta
  with CoreImply
  with CoreInitialize
  with CoreLogger
  with CoreMath
  with CoreProgressiveAssignment
  with CoreScheduler
  with CoreSpecialization
  with CoreTemplate
  with CoreTime
  with CoreTimeEvent
  with CoreTypeclassBidirectionalBinding
  with CoreTypeclassArithmetic
  with CoreTypeclassUnboxer
  with CoreTypes
  with CoreTypesBindable
  with CoreTypesBinding
  with CoreTypesDisposer
  with CoreTypesEvent
  with CoreTypesGetter
  with CoreTypesVirtual
  with CoreUtil
  with CoreJavaFX
  with CoreTesting
