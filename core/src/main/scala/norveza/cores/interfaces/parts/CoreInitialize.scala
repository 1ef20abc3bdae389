package norveza.cores.interfaces.parts

import norveza.cores.interfaces.Core

trait CoreInitialize { core: Core ⇒
  private[norveza] def initializeTheCore(): this.type = {
    // Returns this so the call can be chained.
    inFX {
      toAddPrevToBindable(timeBindable).currentValue = time - second / 60 // previous time starts one frame (1/60 s) back
      prev { time }
      // touch Labeled's CSS metadata on the FX thread
      _root_.javafx.scene.control.Labeled.getClassCssMetaData()
    }
    this
  }
}
