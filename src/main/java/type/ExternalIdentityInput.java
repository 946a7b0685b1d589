/*
 * Immutable GraphQL input object for an identity at an external provider. It is built with Builder
 * and serialised by marshaller as id, providerId and type. build rejects a missing id or
 * providerId. type is an int, so it is 0 when never set and is written every time.
 */
package type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * DTO for a user's identity at an external identity provider
 */
public final class ExternalIdentityInput {
  private final @Nonnull String id;

  private final @Nonnull String providerId;

  /**
   * A primitive, so it is always sent; the SL API sends 1 for these identities.
   */
  private final int type;

  ExternalIdentityInput(@Nonnull String id, @Nonnull String providerId, int type) {
    this.id = id;
    this.providerId = providerId;
    this.type = type;
  }

  public @Nonnull String id() {
    return this.id;
  }

  public @Nonnull String providerId() {
    return this.providerId;
  }

  public int type() {
    return this.type;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("id", id);
        writer.writeString("providerId", providerId);
        // Written unconditionally, so an unset type reaches the server as 0, not as a missing
        // field.
        writer.writeInt("type", type);
      }
    };
  }

  public static final class Builder {
    private @Nonnull String id;

    private @Nonnull String providerId;

    private int type;

    Builder() {
    }

    public Builder id(@Nonnull String id) {
      this.id = id;
      return this;
    }

    public Builder providerId(@Nonnull String providerId) {
      this.providerId = providerId;
      return this;
    }

    public Builder type(int type) {
      this.type = type;
      return this;
    }

    /**
     * Only the two strings are checked. The constructor is package-private, so code outside the
     * package can create instances only through build.
     */
    public ExternalIdentityInput build() {
      Utils.checkNotNull(id, "id == null");
      Utils.checkNotNull(providerId, "providerId == null");
      return new ExternalIdentityInput(id, providerId, type);
    }
  }
}
