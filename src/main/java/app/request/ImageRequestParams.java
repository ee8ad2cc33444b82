/*
 * Bundles a request context and logger, passed to the base request type, with a service
 * connection. Static getters read the settings, connection and logger back from a given params
 * object.
 */
package app.request;

import base.BaseRequest;
import connection.ServiceConnection;
import context.RequestContext;
import logging.Logger;
import settings.RequestSettings;

public final class ImageRequestParams extends BaseRequest {
  public final ServiceConnection dataSource;

  /**
   * The no-argument form gives the base null context and logger and leaves dataSource null.
   */
  public ImageRequestParams() {
    super(null, null);
    dataSource = null;
  }

  public ImageRequestParams(RequestContext request, ServiceConnection dataSource, Logger logger) {
    super(request, logger);
    this.dataSource = dataSource;
  }

  // Static accessors for the request's fields
  public static final RequestSettings getSettings(ImageRequestParams params) {
    // Reads the field directly, so a null params argument throws NullPointerException.
    return params.settings;
  }

  public static final ServiceConnection getDataSource(ImageRequestParams params) {
    return params.dataSource;
  }

  public static final Logger getLogger(ImageRequestParams params) {
    return params.logger;
  }
}
