/*
 * Declares the derived views a core must provide over an original event or bindable: values are
 * mapped through f when read and, for settable views, through g when written. VB and
 * VirtualBindable both forward their arguments unchanged to createVirtualBindable.
 */
package norveza.cores.interfaces.parts

import norveza.all._

trait CoreTypesVirtual {
  self : CoreUtil with CoreConstructors with lowPrio =>

  def createVirtualEvent[X,Y](event : Event[X])(f : X => Y) : Event[Y]

  def createVirtualROBindable[X,Y](orig : IROBindable[X])(f : X => Y)(implicit location : Location, name : String) : IROBindable[Y]

  def createVirtualSOBindable[X,Y](orig : ISOBindable[X])(g : Y => X)(implicit location : Location, name : String) : ISOBindable[Y]

  /**
   * f turns the original's value into the view's value on reading; g turns a value set on the view
   * into one for the original.
   */
  def createVirtualBindable[X,Y](orig : IBindable[X])(f : X => Y, g : Y => X)(implicit location : Location, name : String) : IBindable[Y]

  def VB[X,Y](orig : IBindable[X], f : X => Y, g : Y => X)(implicit location : Location, name : String) : IBindable[Y] =
    createVirtualBindable(orig)(f,g)(location, name)
  def VirtualBindable[X,Y](orig : IBindable[X], f : X => Y, g : Y => X)(implicit location : Location, name : String) : IBindable[Y] = 
    createVirtualBindable(orig)(f,g)(location, name)

}
