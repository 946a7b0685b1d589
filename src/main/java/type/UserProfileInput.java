/*
 * GraphQL input object for a user profile with one optional field, username. The field is held as
 * an Apollo Input, so that "not set" stays distinct from "set to null" when the object is
 * marshalled.
 */
package type;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * DTO for a user's profile
 */
public final class UserProfileInput {
  /**
   * Absent by default, so an empty profile is sent as an empty object.
   */
  private final Input<String> username;

  UserProfileInput(Input<String> username) {
    this.username = username;
  }

  public @Nullable String username() {
    // Returns null both when the field is absent and when it was set to null. Only marshal tells
    // the two cases apart, through defined.
    return this.username.value;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // Only a defined username is written. Builder.username(null) sends an explicit null, while
        // never calling it leaves the field out entirely.
        if (username.defined) {
          writer.writeString("username", username.value);
        }
      }
    };
  }

  public static final class Builder {
    private Input<String> username = Input.absent();

    Builder() {
    }

    public Builder username(@Nullable String username) {
      this.username = Input.fromNullable(username);
      return this;
    }

    public UserProfileInput build() {
      return new UserProfileInput(username);
    }
  }
}
