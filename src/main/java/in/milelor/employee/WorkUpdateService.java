/*
 * Runs as the periodic background job. It triggers an app update check, then fetches the
 * notification list with the stored token and hands it to WorkNotifications.sync, or tears down
 * the login state when there is no token or the server answers 401.
 */
package in.milelor.employee;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class WorkUpdateService extends JobService {
    private ApiClient api;
    private JobParameters activeJob;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        AppUpdates.check(this, false);
        String token = new SecureStore(this).getToken();
        if (token.isEmpty()) {
            WorkNotifications.cancel(this);
            return false;
        }
        // The callback compares against this field, so results that arrive after onStopJob are
        // dropped without acting.
        activeJob = parameters;
        this.api = new ApiClient();
        this.api.setToken(token);
        ApiClient api = this.api;
        api.get("notifications", "", (data, error, code) -> {
            if (activeJob == parameters) {
                // Clears the login only when the stored token is still the one this request used.
                if (code == 401 && token.equals(new SecureStore(this).getToken())) {
                    new SecureStore(this).clear();
                    WorkNotifications.cancel(this);
                } else if (error != null) {
                    WorkNotifications.recordError(this, "Background check failed: " + error);
                } else {
                    WorkNotifications.sync(this, token, data.optJSONObject("data"));
                }
                // A reschedule is requested only for errors other than 401.
                jobFinished(parameters, error != null && code != 401);
            }
            api.close();
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        activeJob = null;
        if (api != null) api.close();
        // Returning true asks the system to retry the stopped job.
        return true;
    }
}
