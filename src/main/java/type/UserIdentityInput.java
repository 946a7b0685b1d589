/*
 * Carries a user identity, with an optional profile and external identity and a required list of
 * app installations, and serializes it as a nested GraphQL input object. Every field except the
 * installation list is optional and wrapped in Input, and build checks only that list. When
 * marshalled, each nested object that is set delegates to its own marshaller, and each
 * installation is written through AppInstallationShortInput's marshaller, so one writer pass emits
 * the whole tree.
 */
package type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DTO for a user identity with its profile and app installations
 */
public final class UserIdentityInput {
  private final Input<String> id;

  private final Input<String> accountId;

  private final Input<String> extUniqueKey;

  /**
   * Nested inputs are also wrapped, so an unset object is omitted entirely while one set to null
   * is written as null.
   */
  private final Input<ExternalIdentityInput> externalIdentity;

  private final Input<UserProfileInput> profile;

  private final @Nonnull List<AppInstallationShortInput> appInstallations;

  UserIdentityInput(Input<String> id, Input<String> accountId, Input<String> extUniqueKey,
      Input<ExternalIdentityInput> externalIdentity, Input<UserProfileInput> profile,
      @Nonnull List<AppInstallationShortInput> appInstallations) {
    this.id = id;
    this.accountId = accountId;
    this.extUniqueKey = extUniqueKey;
    this.externalIdentity = externalIdentity;
    this.profile = profile;
    this.appInstallations = appInstallations;
  }

  public @Nullable String id() {
    return this.id.value;
  }

  public @Nullable String accountId() {
    return this.accountId.value;
  }

  public @Nullable String extUniqueKey() {
    return this.extUniqueKey.value;
  }

  public @Nullable ExternalIdentityInput externalIdentity() {
    return this.externalIdentity.value;
  }

  public @Nullable UserProfileInput profile() {
    return this.profile.value;
  }

  public @Nonnull List<AppInstallationShortInput> appInstallations() {
    return this.appInstallations;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        if (id.defined) {
          writer.writeString("id", id.value);
        }
        if (accountId.defined) {
          writer.writeString("accountId", accountId.value);
        }
        if (extUniqueKey.defined) {
          writer.writeString("extUniqueKey", extUniqueKey.value);
        }
        // The null test is needed because fromNullable lets the value be null while defined; in
        // that case writeObject gets a null marshaller instead of marshaller being called on null.
        if (externalIdentity.defined) {
          writer.writeObject("externalIdentity", externalIdentity.value != null ? externalIdentity.value.marshaller() : null);
        }
        if (profile.defined) {
          writer.writeObject("profile", profile.value != null ? profile.value.marshaller() : null);
        }
        // The list field is written on every call, even when it is empty, since build guarantees
        // it is not null.
        writer.writeList("appInstallations", new InputFieldWriter.ListWriter() {
          @Override
          public void write(InputFieldWriter.ListItemWriter writer) throws IOException {
            for (Iterator iterator = appInstallations.iterator(); iterator.hasNext(); ) {
              AppInstallationShortInput $item = (AppInstallationShortInput) iterator.next();

              // Each installation is emitted as an object item by its own marshaller, which writes
              // that installation's required fields and its push value only if set.
              writer.writeObject($item.marshaller());
            }
          }
        });
      }
    };
  }

  public static final class Builder {
    /**
     * All optional fields start absent, so a builder with only appInstallations set produces an
     * object containing just that list.
     */
    private Input<String> id = Input.absent();

    private Input<String> accountId = Input.absent();

    private Input<String> extUniqueKey = Input.absent();

    private Input<ExternalIdentityInput> externalIdentity = Input.absent();

    private Input<UserProfileInput> profile = Input.absent();

    private @Nonnull List<AppInstallationShortInput> appInstallations;

    Builder() {
    }

    /**
     * Passing null marks id as set, so it is written as an explicit null instead of being left
     * out.
     */
    public Builder id(@Nullable String id) {
      this.id = Input.fromNullable(id);
      return this;
    }

    public Builder accountId(@Nullable String accountId) {
      this.accountId = Input.fromNullable(accountId);
      return this;
    }

    public Builder extUniqueKey(@Nullable String extUniqueKey) {
      this.extUniqueKey = Input.fromNullable(extUniqueKey);
      return this;
    }

    public Builder externalIdentity(@Nullable ExternalIdentityInput externalIdentity) {
      this.externalIdentity = Input.fromNullable(externalIdentity);
      return this;
    }

    public Builder profile(@Nullable UserProfileInput profile) {
      this.profile = Input.fromNullable(profile);
      return this;
    }

    public Builder appInstallations(@Nonnull List<AppInstallationShortInput> appInstallations) {
      this.appInstallations = appInstallations;
      return this;
    }

    public UserIdentityInput build() {
      // The only required field; a missing list throws a NullPointerException with this message
      // before construction.
      Utils.checkNotNull(appInstallations, "appInstallations == null");
      return new UserIdentityInput(id, accountId, extUniqueKey, externalIdentity, profile, appInstallations);
    }
  }
}
