/*
 * Callback for an activity that is told when a login succeeds, with its user.
 */
package it.dratetra.iacademy.lib.LogIn;

import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

public interface LogInWatcher {
	public void LogInChanged(Webrequest.User user);
}
