/*
 * Gathers the values for creating a conversation and serializes them as a GraphQL input object.
 * The Builder collects required strings, an admin user list, five optional values wrapped in
 * Input, and a deleted flag; build rejects missing required references and passes everything to
 * the constructor. marshaller returns a callback that, when the writer invokes it, writes the
 * required strings first, then each optional value only if it was set, then the admin list item by
 * item, then the flag.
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

public final class CreateConversationInput {
  private final @Nonnull String id;

  private final @Nonnull String accountId;

  private final @Nonnull String name;

  /**
   * Input wrappers record whether each optional value was set at all; an unset one is omitted from
   * the output, while one set to null is written as an explicit null.
   */
  private final Input<Boolean> isPublicConversation;

  private final Input<Boolean> participantsCanPost;

  private final Input<String> description;

  private final Input<String> displayPictureUrl;

  private final Input<String> mediaId;

  private final @Nonnull List<String> adminUsers;

  /**
   * Primitive, so it has no unset state and is written on every marshal.
   */
  private final boolean deleted;

  CreateConversationInput(@Nonnull String id, @Nonnull String accountId, @Nonnull String name,
      Input<Boolean> isPublicConversation, Input<Boolean> participantsCanPost,
      Input<String> description, Input<String> displayPictureUrl, Input<String> mediaId,
      @Nonnull List<String> adminUsers, boolean deleted) {
    this.id = id;
    this.accountId = accountId;
    this.name = name;
    this.isPublicConversation = isPublicConversation;
    this.participantsCanPost = participantsCanPost;
    this.description = description;
    this.displayPictureUrl = displayPictureUrl;
    this.mediaId = mediaId;
    this.adminUsers = adminUsers;
    this.deleted = deleted;
  }

  public @Nonnull String id() {
    return this.id;
  }

  public @Nonnull String accountId() {
    return this.accountId;
  }

  public @Nonnull String name() {
    return this.name;
  }

  /**
   * Returns null both when the value was never set and when it was set to null; only marshal sees
   * the difference, through the defined flag.
   */
  public @Nullable Boolean isPublicConversation() {
    return this.isPublicConversation.value;
  }

  public @Nullable Boolean participantsCanPost() {
    return this.participantsCanPost.value;
  }

  public @Nullable String description() {
    return this.description.value;
  }

  public @Nullable String displayPictureUrl() {
    return this.displayPictureUrl.value;
  }

  public @Nullable String mediaId() {
    return this.mediaId.value;
  }

  public @Nonnull List<String> adminUsers() {
    return this.adminUsers;
  }

  public boolean deleted() {
    return this.deleted;
  }

  public static Builder builder() {
    return new Builder();
  }

  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("id", id);
        writer.writeString("accountId", accountId);
        writer.writeString("name", name);
        if (isPublicConversation.defined) {
          writer.writeBoolean("isPublicConversation", isPublicConversation.value);
        }
        if (participantsCanPost.defined) {
          writer.writeBoolean("participantsCanPost", participantsCanPost.value);
        }
        if (description.defined) {
          writer.writeString("description", description.value);
        }
        if (displayPictureUrl.defined) {
          writer.writeString("displayPictureUrl", displayPictureUrl.value);
        }
        if (mediaId.defined) {
          writer.writeString("mediaId", mediaId.value);
        }
        // Each admin user is written as a plain string item in list order; an empty list still
        // calls writeList, with no items written.
        writer.writeList("adminUsers", new InputFieldWriter.ListWriter() {
          @Override
          public void write(InputFieldWriter.ListItemWriter writer) throws IOException {
            for (Iterator iterator = adminUsers.iterator(); iterator.hasNext(); ) {
              String $item = (String) iterator.next();

              writer.writeString($item);
            }
          }
        });
        writer.writeBoolean("deleted", deleted);
      }
    };
  }

  public static final class Builder {
    private @Nonnull String id;

    private @Nonnull String accountId;

    private @Nonnull String name;

    /**
     * Each optional value starts absent, so any setter that is not called leaves its field out of
     * the marshalled object.
     */
    private Input<Boolean> isPublicConversation = Input.absent();

    private Input<Boolean> participantsCanPost = Input.absent();

    private Input<String> description = Input.absent();

    private Input<String> displayPictureUrl = Input.absent();

    private Input<String> mediaId = Input.absent();

    private @Nonnull List<String> adminUsers;

    /**
     * Defaults to false when deleted is never called.
     */
    private boolean deleted;

    Builder() {
    }

    public Builder id(@Nonnull String id) {
      this.id = id;
      return this;
    }

    public Builder accountId(@Nonnull String accountId) {
      this.accountId = accountId;
      return this;
    }

    public Builder name(@Nonnull String name) {
      this.name = name;
      return this;
    }

    /**
     * Input.fromNullable marks the value as set even for null, so passing null here sends an
     * explicit null rather than omitting the field.
     */
    public Builder isPublicConversation(@Nullable Boolean isPublicConversation) {
      this.isPublicConversation = Input.fromNullable(isPublicConversation);
      return this;
    }

    public Builder participantsCanPost(@Nullable Boolean participantsCanPost) {
      this.participantsCanPost = Input.fromNullable(participantsCanPost);
      return this;
    }

    public Builder description(@Nullable String description) {
      this.description = Input.fromNullable(description);
      return this;
    }

    public Builder displayPictureUrl(@Nullable String displayPictureUrl) {
      this.displayPictureUrl = Input.fromNullable(displayPictureUrl);
      return this;
    }

    public Builder mediaId(@Nullable String mediaId) {
      this.mediaId = Input.fromNullable(mediaId);
      return this;
    }

    /**
     * Stores the caller's list itself; build only checks that it is not null, so it may be empty.
     */
    public Builder adminUsers(@Nonnull List<String> adminUsers) {
      this.adminUsers = adminUsers;
      return this;
    }

    public Builder deleted(boolean deleted) {
      this.deleted = deleted;
      return this;
    }

    /**
     * Checks only the four required references, each throwing a NullPointerException with the
     * given message; the flag and the optional values need no check. Example: a builder given id,
     * accountId and name but no adminUsers fails here with "adminUsers == null".
     */
    public CreateConversationInput build() {
      Utils.checkNotNull(id, "id == null");
      Utils.checkNotNull(accountId, "accountId == null");
      Utils.checkNotNull(name, "name == null");
      Utils.checkNotNull(adminUsers, "adminUsers == null");
      return new CreateConversationInput(id, accountId, name, isPublicConversation, participantsCanPost, description, displayPictureUrl, mediaId, adminUsers, deleted);
    }
  }
}
