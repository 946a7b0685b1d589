/*
 * Wraps one GraphQL mutation that creates a conversation, for an Apollo client. A caller passes a
 * required CreateConversationInput to the constructor or to the Builder, and it is stored in
 * Variables. The client then sends QUERY_DOCUMENT with those variables, which are written out
 * through Variables.marshaller. On the response, Data.Mapper reads the top-level
 * createConversation object and hands its fields to CreateConversation.Mapper, which builds value
 * objects with final fields. Each class keeps a $responseFields array that its mapper and its
 * marshaller both index, so reading and writing walk the same fields by the same positions.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import type.CreateConversationInput;

public final class CreateConversationMutation implements Mutation<CreateConversationMutation.Data, CreateConversationMutation.Data, CreateConversationMutation.Variables> {
  /**
   * The selection under createConversation must match CreateConversation.$responseFields entry for
   * entry. A field added to this string gets no ResponseField, constructor parameter or mapper
   * read, so it is never read from the response.
   */
  public static final String OPERATION_DEFINITION = "mutation CreateConversation($input: CreateConversationInput!) {\n"
      + "  createConversation(input: $input) {\n"
      + "    __typename\n"
      + "    id\n"
      + "    accountId\n"
      + "    name\n"
      + "    isPublicConversation\n"
      + "    participantsCanPost\n"
      + "    description\n"
      + "    displayPictureUrl\n"
      + "    mediaId\n"
      + "    adminUsers\n"
      + "    deleted\n"
      + "  }\n"
      + "}";

  /**
   * The document is the operation definition alone, since the operation uses no fragments that
   * would need to be appended.
   */
  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  /**
   * Built once in the constructor and returned by variables(). It is the only place this operation
   * keeps the input it sends.
   */
  private final Variables variables;

  public CreateConversationMutation(@Nonnull CreateConversationInput input) {
    // Rejects a null input with the message "input == null" when the operation is built, not later
    // when the variables are written.
    Utils.checkNotNull(input, "input == null");
    this.variables = new Variables(input);
  }

  @Override
  public String operationId() {
    // A fixed constant returned to the client next to the document. It is not computed from
    // OPERATION_DEFINITION here, so editing the document leaves it unchanged.
    return "4e5f1a041a4f3d868a7b1edb606c94cbc981e57c8cfe36b0b220299aad525917";
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public Data wrapData(Data data) {
    // Returns its argument: the parsed data type and the wrapped type are both Data, so the
    // mapper's result reaches the caller unchanged.
    return data;
  }

  @Override
  public Variables variables() {
    return this.variables;
  }

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // Each call returns a new mapper, and each Data.Mapper creates its own
    // CreateConversation.Mapper.
    return new Data.Mapper();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    @Nonnull private CreateConversationInput input;

    Builder() {
    }

    public Builder input(@Nonnull CreateConversationInput input) {
      this.input = input;
      return this;
    }

    public CreateConversationMutation build() {
      // Throws if input() was never called or was given null; the constructor repeats the same
      // check.
      Utils.checkNotNull(input, "input == null");
      return new CreateConversationMutation(input);
    }
  }

  public static final class Variables extends Operation.Variables {
    /**
     * transient keeps the map out of Java serialization, and LinkedHashMap keeps keys in insertion
     * order, here the single "input" key.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    @Nonnull private final CreateConversationInput input;

    Variables(@Nonnull CreateConversationInput input) {
      this.input = input;
      // The field and the map hold the same object. valueMap() wraps the map in an unmodifiable
      // view, so callers cannot add keys, but they still reach the same input instance.
      this.valueMap.put("input", input);
    }

    @Nonnull public CreateConversationInput input() {
      return input;
    }

    @Override
    public Map<String, Object> valueMap() {
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // Writes the input under the name "input", which matches $input in OPERATION_DEFINITION;
          // the input type's own marshaller writes its nested fields.
          writer.writeObject("input", input.marshaller());
        }
      };
    }
  }

  /**
   * Data from the response after executing this GraphQL operation
   */
  public static class Data implements Operation.Data {
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("createConversation", "createConversation", new UnmodifiableMapBuilder<String, Object>(1)
        .put("input", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "input")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    @Nullable final CreateConversation createConversation;

    public Data(@Nullable CreateConversation createConversation) {
      this.createConversation = createConversation;
    }

    public @Nullable CreateConversation createConversation() {
      return this.createConversation;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // When createConversation is null, null is written for the field and no nested
          // marshaller is created.
          writer.writeObject($responseFields[0], createConversation != null ? createConversation.marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      // Built on first use and cached in a volatile field. Two threads may both build it, but both
      // produce the same text from the same final field.
      if ($toString == null) {
        $toString = "Data{"
          + "createConversation=" + createConversation
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        // Null-aware comparison: two Data objects whose createConversation is null are equal.
        return ((this.createConversation == null) ? (that.createConversation == null) : this.createConversation.equals(that.createConversation));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // Uses the same multiply-then-XOR scheme as CreateConversation.hashCode. With a null
        // field, h is 1 * 1000003 = 1000003 XOR 0 = 1000003.
        h *= 1000003;
        h ^= (createConversation == null) ? 0 : createConversation.hashCode();
        $hashCode = h;
        // Set only after $hashCode is stored. Both fields are volatile, so a thread that reads the
        // flag as true also reads the stored hash.
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    /**
     * Lazily filled by toString(); it stays null until the first call.
     */
    private volatile String $toString;

    private volatile int $hashCode;

    private volatile boolean $hashCodeMemoized;

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created with the Data.Mapper and reused for every map call on it.
       */
      final CreateConversation.Mapper createConversationFieldMapper = new CreateConversation.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The ObjectReader passes the nested reader to the CreateConversation mapper. Because the
        // field is optional, createConversation may be null here.
        final CreateConversation createConversation = reader.<CreateConversation>readObject($responseFields[0], new ResponseReader.ObjectReader<CreateConversation>() {
          @Override
          public CreateConversation read(ResponseReader reader) {
            return createConversationFieldMapper.map(reader);
          }
        });
        return new Data(createConversation);
      }
    }
  }

  public static class CreateConversation {
    /**
     * The array order fixes the indexes that the marshaller and Mapper use: 0 is __typename, 9 is
     * adminUsers and 10 is deleted. The fourth argument marks optionality. The five fields with
     * false are __typename, id, accountId, name and adminUsers, which are exactly the ones the
     * constructor null-checks.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("accountId", "accountId", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("isPublicConversation", "isPublicConversation", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("participantsCanPost", "participantsCanPost", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("description", "description", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("displayPictureUrl", "displayPictureUrl", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("mediaId", "mediaId", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("adminUsers", "adminUsers", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("deleted", "deleted", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    @Nonnull final String __typename;

    @Nonnull final String id;

    @Nonnull final String accountId;

    @Nonnull final String name;

    @Nullable final Boolean isPublicConversation;

    @Nullable final Boolean participantsCanPost;

    @Nullable final String description;

    @Nullable final String displayPictureUrl;

    @Nullable final String mediaId;

    @Nonnull final List<String> adminUsers;

    @Nullable final Boolean deleted;

    public CreateConversation(@Nonnull String __typename, @Nonnull String id,
        @Nonnull String accountId, @Nonnull String name, @Nullable Boolean isPublicConversation,
        @Nullable Boolean participantsCanPost, @Nullable String description,
        @Nullable String displayPictureUrl, @Nullable String mediaId,
        @Nonnull List<String> adminUsers, @Nullable Boolean deleted) {
      // checkNotNull returns its argument, so checking and assigning happen in one step. A
      // response missing a required field throws here, reached through Mapper.map.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.id = Utils.checkNotNull(id, "id == null");
      this.accountId = Utils.checkNotNull(accountId, "accountId == null");
      this.name = Utils.checkNotNull(name, "name == null");
      this.isPublicConversation = isPublicConversation;
      this.participantsCanPost = participantsCanPost;
      this.description = description;
      this.displayPictureUrl = displayPictureUrl;
      this.mediaId = mediaId;
      // Only null is rejected: an empty list is accepted and stored as passed in, with no copy
      // made in this constructor.
      this.adminUsers = Utils.checkNotNull(adminUsers, "adminUsers == null");
      this.deleted = deleted;
    }

    @Nonnull public String __typename() {
      return this.__typename;
    }

    @Nonnull public String id() {
      return this.id;
    }

    @Nonnull public String accountId() {
      return this.accountId;
    }

    @Nonnull public String name() {
      return this.name;
    }

    public @Nullable Boolean isPublicConversation() {
      return this.isPublicConversation;
    }

    public @Nullable Boolean participantsCanPost() {
      return this.participantsCanPost;
    }

    public @Nullable String description() {
      return this.description;
    }

    public @Nullable String displayPictureUrl() {
      return this.displayPictureUrl;
    }

    public @Nullable String mediaId() {
      return this.mediaId;
    }

    public @Nonnull List<String> adminUsers() {
      return this.adminUsers;
    }

    public @Nullable Boolean deleted() {
      return this.deleted;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes fields in $responseFields order, using the same indexes Mapper.map reads, so a
          // marshalled object maps back to an equal one.
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], id);
          writer.writeString($responseFields[2], accountId);
          writer.writeString($responseFields[3], name);
          writer.writeBoolean($responseFields[4], isPublicConversation);
          writer.writeBoolean($responseFields[5], participantsCanPost);
          writer.writeString($responseFields[6], description);
          writer.writeString($responseFields[7], displayPictureUrl);
          writer.writeString($responseFields[8], mediaId);
          // The ListWriter casts each item to String, matching the string elements that Mapper
          // reads into adminUsers.
          writer.writeList($responseFields[9], adminUsers, new ResponseWriter.ListWriter() {
            @Override
            public void write(Object item, ResponseWriter.ListItemWriter listItemWriter) {
              listItemWriter.writeString((String) item);
            }
          });
          writer.writeBoolean($responseFields[10], deleted);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "CreateConversation{"
          + "__typename=" + __typename + ", "
          + "id=" + id + ", "
          + "accountId=" + accountId + ", "
          + "name=" + name + ", "
          + "isPublicConversation=" + isPublicConversation + ", "
          + "participantsCanPost=" + participantsCanPost + ", "
          + "description=" + description + ", "
          + "displayPictureUrl=" + displayPictureUrl + ", "
          + "mediaId=" + mediaId + ", "
          + "adminUsers=" + adminUsers + ", "
          + "deleted=" + deleted
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CreateConversation) {
        CreateConversation that = (CreateConversation) o;
        // Required fields are compared with equals directly because the constructor guarantees
        // they are non-null; the nullable fields use the null-aware form.
        return this.__typename.equals(that.__typename)
         && this.id.equals(that.id)
         && this.accountId.equals(that.accountId)
         && this.name.equals(that.name)
         && ((this.isPublicConversation == null) ? (that.isPublicConversation == null) : this.isPublicConversation.equals(that.isPublicConversation))
         && ((this.participantsCanPost == null) ? (that.participantsCanPost == null) : this.participantsCanPost.equals(that.participantsCanPost))
         && ((this.description == null) ? (that.description == null) : this.description.equals(that.description))
         && ((this.displayPictureUrl == null) ? (that.displayPictureUrl == null) : this.displayPictureUrl.equals(that.displayPictureUrl))
         && ((this.mediaId == null) ? (that.mediaId == null) : this.mediaId.equals(that.mediaId))
         && this.adminUsers.equals(that.adminUsers)
         && ((this.deleted == null) ? (that.deleted == null) : this.deleted.equals(that.deleted));
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        // Each step multiplies by 1000003 and then XORs in one field's hash, in $responseFields
        // order; a null nullable field contributes 0. Int multiplication wraps on overflow, which
        // changes only the value, never the equal-objects-equal-hashes rule.
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= accountId.hashCode();
        h *= 1000003;
        h ^= name.hashCode();
        h *= 1000003;
        h ^= (isPublicConversation == null) ? 0 : isPublicConversation.hashCode();
        h *= 1000003;
        h ^= (participantsCanPost == null) ? 0 : participantsCanPost.hashCode();
        h *= 1000003;
        h ^= (description == null) ? 0 : description.hashCode();
        h *= 1000003;
        h ^= (displayPictureUrl == null) ? 0 : displayPictureUrl.hashCode();
        h *= 1000003;
        h ^= (mediaId == null) ? 0 : mediaId.hashCode();
        h *= 1000003;
        h ^= adminUsers.hashCode();
        h *= 1000003;
        h ^= (deleted == null) ? 0 : deleted.hashCode();
        $hashCode = h;
        // Set after $hashCode so that a thread seeing the flag as true also sees the finished
        // hash.
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private volatile String $toString;

    private volatile int $hashCode;

    private volatile boolean $hashCodeMemoized;

    public static final class Mapper implements ResponseFieldMapper<CreateConversation> {
      @Override
      public CreateConversation map(ResponseReader reader) {
        // Reads go in index order 0 to 10, mirroring the marshaller.
        final String __typename = reader.readString($responseFields[0]);
        final String id = reader.readString($responseFields[1]);
        final String accountId = reader.readString($responseFields[2]);
        final String name = reader.readString($responseFields[3]);
        final Boolean isPublicConversation = reader.readBoolean($responseFields[4]);
        final Boolean participantsCanPost = reader.readBoolean($responseFields[5]);
        final String description = reader.readString($responseFields[6]);
        final String displayPictureUrl = reader.readString($responseFields[7]);
        final String mediaId = reader.readString($responseFields[8]);
        // The ListReader reads each element as a string, producing the List<String> passed to the
        // constructor.
        final List<String> adminUsers = reader.readList($responseFields[9], new ResponseReader.ListReader<String>() {
          @Override
          public String read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readString();
          }
        });
        final Boolean deleted = reader.readBoolean($responseFields[10]);
        // Argument order must match the constructor's parameter order exactly. The constructor's
        // checks make a response without any of the five required fields fail here.
        return new CreateConversation(__typename, id, accountId, name, isPublicConversation, participantsCanPost, description, displayPictureUrl, mediaId, adminUsers, deleted);
      }
    }
  }

  /**
   * Returns "CreateConversation", the same name declared in OPERATION_DEFINITION, and name() hands
   * back this one shared instance.
   */
  private static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "CreateConversation";
    }
  };
}
