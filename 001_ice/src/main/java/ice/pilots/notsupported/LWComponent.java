package ice.pilots.notsupported;

import java.awt.Component;

/**
 * A bare lightweight component; ThePilot uses it as image observer and MediaTracker owner.
 */
class LWComponent extends Component {
}
