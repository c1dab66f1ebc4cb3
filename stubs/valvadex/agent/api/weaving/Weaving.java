// Stand-in for the valvadex agent's @Weaving (a host, not here): marks a class that the agent merges
// into the library class of the same name.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Weaving {
}
