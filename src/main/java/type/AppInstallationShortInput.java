/*
 * Holds the fields of one app installation and writes them as a GraphQL input object through an
 * InputFieldWriter. Callers fill a Builder, whose build checks the two required strings and passes
 * all three values to the package-private constructor. marshaller then returns a callback that
 * reads those final fields when the writer invokes it.
 */
package type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DTO to add an App Installation
 */
public final class AppInstallationShortInput {
  private final @Nonnull String appInstallationId;

  /**
   * Wrapped in Input so marshalling can tell a value that was never set, which is left out, from
   * one set to null, which is written as null.
   */
  private final Input<String> activePushARN;

  private final @Nonnull String deviceName;

  AppInstallationShortInput(@Nonnull String appInstallationId, Input<String> activePushARN,
      @Nonnull String deviceName) {
    this.appInstallationId = appInstallationId;
    this.activePushARN = activePushARN;
    this.deviceName = deviceName;
  }

  public @Nonnull String appInstallationId() {
    return this.appInstallationId;
  }

  public @Nullable String activePushARN() {
    return this.activePushARN.value;
  }

  public @Nonnull String deviceName() {
    return this.deviceName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("appInstallationId", appInstallationId);
        if (activePushARN.defined) {
          writer.writeString("activePushARN", activePushARN.value);
        }
        writer.writeString("deviceName", deviceName);
      }
    };
  }

  public static final class Builder {
    private @Nonnull String appInstallationId;

    /**
     * Starts absent, so unless activePushARN is called the field is left out of the written
     * object.
     */
    private Input<String> activePushARN = Input.absent();

    private @Nonnull String deviceName;

    Builder() {
    }

    public Builder appInstallationId(@Nonnull String appInstallationId) {
      this.appInstallationId = appInstallationId;
      return this;
    }

    public Builder activePushARN(@Nullable String activePushARN) {
      this.activePushARN = Input.fromNullable(activePushARN);
      return this;
    }

    public Builder deviceName(@Nonnull String deviceName) {
      this.deviceName = deviceName;
      return this;
    }

    public AppInstallationShortInput build() {
      // Throws a NullPointerException with this message when the required value was never set; the
      // optional push field needs no check.
      Utils.checkNotNull(appInstallationId, "appInstallationId == null");
      Utils.checkNotNull(deviceName, "deviceName == null");
      return new AppInstallationShortInput(appInstallationId, activePushARN, deviceName);
    }
  }
}
