/*
 * Supplies a new WorkUnit on each request, and creation may throw any Exception.
 */
package beldetia.util.concurrent;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public interface WorkUnitFactory {
		
	WorkUnit createWorkUnit() throws Exception;
		
}
