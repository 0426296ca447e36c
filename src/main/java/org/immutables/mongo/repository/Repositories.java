package org.immutables.mongo.repository;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.immutables.mongo.concurrent.FluentFuture;
import org.immutables.mongo.repository.internal.Constraints;
import org.immutables.mongo.repository.internal.Support;

/**
 * The base classes of generated repositories: each operation runs on the setup's executor and
 * gives its result through a {@link FluentFuture}.
 */
public final class Repositories {
  private Repositories() {}

  /**
   * Stores documents of one type in one collection.
   * @param <T> type of the documents
   */
  public abstract static class Repository<T> {
    private final RepositorySetup setup;
    private final MongoCollection<T> collection;

    protected Repository(RepositorySetup setup, String collectionName, Class<T> type) {
      this.setup = setup;
      this.collection = setup.database()
          .getCollection(collectionName, type)
          .withCodecRegistry(setup.codecRegistry());
    }

    protected final CodecRegistry codecRegistry() {
      return setup.codecRegistry();
    }

    protected final RepositorySetup.FieldNamingStrategy fieldNamingStrategy() {
      return setup.fieldNamingStrategy();
    }

    protected final FluentFuture<Integer> doInsert(ImmutableList<T> documents) {
      return submit(() -> {
        if (!documents.isEmpty()) {
          collection.insertMany(documents);
        }
        return documents.size();
      });
    }

    protected final FluentFuture<Integer> doUpsert(Constraints.ConstraintHost criteria, T document) {
      return submit(() -> {
        collection.replaceOne(Support.convertToBson(criteria), document, new ReplaceOptions().upsert(true));
        return 1;
      });
    }

    private <V> FluentFuture<V> submit(Callable<V> operation) {
      return FluentFuture.from(setup.executor().submit(operation));
    }
  }

  /** @return the sort of an ordering, or {@code null} (no sort) when it has no field */
  private static @Nullable Bson sort(Constraints.Constraint ordering) {
    return ordering.isNil() ? null : Support.fields(ordering);
  }

  /** @return the projection of an exclusion, or {@code null} (all fields) when it has no field */
  private static @Nullable Bson projection(Constraints.Constraint exclusion) {
    return exclusion.isNil()
        ? null
        : Projections.exclude(new ArrayList<>(Support.fields(exclusion).keySet()));
  }

  /**
   * Fetches or deletes the documents that match its criteria, in the order it is given.
   * @param <T> type of the documents
   * @param <F> type of the finder
   */
  public abstract static class FinderWithDelete<T, F extends FinderWithDelete<T, F>> {
    protected final Repository<T> repository;
    protected Constraints.ConstraintHost criteria = Constraints.nilConstraint();
    protected Constraints.Constraint ordering = Constraints.nilConstraint();
    protected Constraints.Constraint exclusion = Constraints.nilConstraint();

    protected FinderWithDelete(Repository<T> repository) {
      this.repository = repository;
    }

    private FindIterable<T> find() {
      return repository.collection.find(Support.convertToBson(criteria))
          .sort(sort(ordering))
          .projection(projection(exclusion));
    }

    /** @return all matching documents */
    public FluentFuture<List<T>> fetchAll() {
      return repository.submit(() -> find().into(new ArrayList<>()));
    }

    /** @return the first matching document, if any */
    public FluentFuture<Optional<T>> fetchFirst() {
      return repository.submit(() -> Optional.fromNullable(find().limit(1).first()));
    }

    /** @return the number of deleted documents: all that match */
    public FluentFuture<Integer> deleteAll() {
      return repository.submit(() ->
          (int) repository.collection.deleteMany(Support.convertToBson(criteria)).getDeletedCount());
    }

    /** @return the number of deleted documents: the first that matches, or none */
    public FluentFuture<Integer> deleteFirst() {
      return repository.submit(() -> {
        FindOneAndDeleteOptions options = new FindOneAndDeleteOptions().sort(sort(ordering));
        return repository.collection.findOneAndDelete(Support.convertToBson(criteria), options) != null ? 1 : 0;
      });
    }
  }

  /**
   * Holds the update operators of an update: fields to set, to set on insert, to increment, to add
   * to and to remove from.
   * @param <T> type of the documents
   */
  abstract static class UpdatingOperation<T> {
    protected final Repository<T> repository;
    protected Constraints.ConstraintHost criteria = Constraints.nilConstraint();
    protected Constraints.Constraint setFields = Constraints.nilConstraint();
    protected Constraints.Constraint setOnInsertFields = Constraints.nilConstraint();
    protected Constraints.Constraint incrementFields = Constraints.nilConstraint();
    protected Constraints.Constraint pushFields = Constraints.nilConstraint();
    protected Constraints.Constraint pullFields = Constraints.nilConstraint();

    UpdatingOperation(Repository<T> repository) {
      this.repository = repository;
    }

    /** A field set to no value is left out of the document. */
    final Bson updateDocument() {
      Document set = new Document();
      Document unset = new Document();
      for (Map.Entry<String, Object> e : Support.fields(setFields).entrySet()) {
        if (e.getValue() == null) {
          unset.put(e.getKey(), "");
        } else {
          set.put(e.getKey(), e.getValue());
        }
      }
      Document update = new Document();
      putOperator(update, "$set", set);
      putOperator(update, "$unset", unset);
      putOperator(update, "$setOnInsert", Support.fields(setOnInsertFields));
      putOperator(update, "$inc", Support.fields(incrementFields));
      putOperator(update, "$push", Support.fields(pushFields));
      putOperator(update, "$pull", Support.fields(pullFields));
      return update;
    }

    private static void putOperator(Document update, String operator, Document fields) {
      if (!fields.isEmpty()) {
        update.put(operator, fields);
      }
    }
  }

  /**
   * Updates the documents that match its criteria.
   * @param <T> type of the documents
   */
  public abstract static class Updater<T> extends UpdatingOperation<T> {
    protected Updater(Repository<T> repository) {
      super(repository);
    }

    private FluentFuture<Integer> apply(boolean many, boolean upsert) {
      return repository.submit(() -> {
        Bson filter = Support.convertToBson(criteria);
        UpdateOptions options = new UpdateOptions().upsert(upsert);
        UpdateResult result = many
            ? repository.collection.updateMany(filter, updateDocument(), options)
            : repository.collection.updateOne(filter, updateDocument(), options);
        return (int) result.getMatchedCount() + (result.getUpsertedId() != null ? 1 : 0);
      });
    }

    /** @return the number of matched documents, of which the first is updated */
    public FluentFuture<Integer> updateFirst() {
      return apply(false, false);
    }

    /** @return the number of matched documents, all of them updated */
    public FluentFuture<Integer> updateAll() {
      return apply(true, false);
    }

    /** @return the number of documents updated, or 1 when none matched and one was inserted */
    public FluentFuture<Integer> upsert() {
      return apply(false, true);
    }
  }

  /**
   * Updates the first document, in fetch order, that matches its criteria, and gives it back as
   * it is after the update.
   * @param <T> type of the documents
   * @param <M> type of the modifier
   */
  public abstract static class Modifier<T, M extends Modifier<T, M>> extends UpdatingOperation<T> {
    protected Constraints.Constraint ordering = Constraints.nilConstraint();
    protected Constraints.Constraint exclusion = Constraints.nilConstraint();

    protected Modifier(Repository<T> repository) {
      super(repository);
    }

    private FluentFuture<Optional<T>> apply(boolean upsert) {
      return repository.submit(() -> {
        FindOneAndUpdateOptions options = new FindOneAndUpdateOptions()
            .returnDocument(ReturnDocument.AFTER)
            .upsert(upsert)
            .sort(sort(ordering))
            .projection(projection(exclusion));
        return Optional.fromNullable(
            repository.collection.findOneAndUpdate(Support.convertToBson(criteria), updateDocument(), options));
      });
    }

    /** @return the updated document, or absent if none matched */
    public FluentFuture<Optional<T>> update() {
      return apply(false);
    }

    /** @return the updated document, or the one inserted when none matched */
    public FluentFuture<Optional<T>> upsert() {
      return apply(true);
    }
  }

  /**
   * Replaces the first document, in fetch order, that matches its criteria.
   * @param <T> type of the documents
   * @param <R> type of the replacer
   */
  public abstract static class Replacer<T, R extends Replacer<T, R>> {
    private final Repository<T> repository;
    private final T document;
    private final Constraints.ConstraintHost criteria;
    private final Constraints.Constraint ordering;

    protected Replacer(
        Repository<T> repository,
        T document,
        Constraints.ConstraintHost criteria,
        Constraints.Constraint ordering) {
      this.repository = repository;
      this.document = document;
      this.criteria = criteria;
      this.ordering = ordering;
    }

    private FluentFuture<Integer> apply(boolean upsert) {
      return repository.submit(() -> {
        FindOneAndReplaceOptions options = new FindOneAndReplaceOptions()
            .returnDocument(ReturnDocument.AFTER)
            .upsert(upsert)
            .sort(sort(ordering));
        return repository.collection.findOneAndReplace(Support.convertToBson(criteria), document, options) != null ? 1 : 0;
      });
    }

    /** @return 1 if a matching document was replaced, 0 if none matched */
    public FluentFuture<Integer> update() {
      return apply(false);
    }

    /** @return 1: a matching document was replaced, or the document was inserted */
    public FluentFuture<Integer> upsert() {
      return apply(true);
    }
  }

  /**
   * Ensures an index on the fields it is given, in their order.
   * @param <T> type of the documents
   * @param <I> type of the indexer
   */
  public abstract static class Indexer<T, I extends Indexer<T, I>> {
    private final Repository<T> repository;
    protected Constraints.Constraint fields = Constraints.nilConstraint();

    protected Indexer(Repository<T> repository) {
      this.repository = repository;
    }

    /** @return completes when the index exists */
    public FluentFuture<Void> ensure() {
      return repository.submit(() -> {
        repository.collection.createIndex(Support.fields(fields));
        return null;
      });
    }
  }

  /**
   * Criteria of a repository: each added clause narrows them; {@link #or()} starts an alternative.
   */
  public abstract static class Criteria {
    public abstract Criteria or();
  }
}
