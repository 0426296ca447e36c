package org.immutables.mongo.repository;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.mongodb.client.MongoDatabase;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Points repositories at a MongoDB database: the database that holds their collections, the executor
 * that runs their operations and the codec registry that encodes and decodes their documents and values.
 */
public final class RepositorySetup {
  /**
   * Translates the name of an attribute, given as a field, into the name of a document field.
   */
  public interface FieldNamingStrategy {
    String translateName(Field field);
  }

  private static final FieldNamingStrategy OWN_NAME = Field::getName;

  private final MongoDatabase database;
  private final ListeningExecutorService executor;
  private final CodecRegistry codecRegistry;

  private RepositorySetup(MongoDatabase database, ListeningExecutorService executor, CodecRegistry codecRegistry) {
    this.database = database;
    this.executor = executor;
    this.codecRegistry = codecRegistry;
  }

  /**
   * A setup in which a field keeps its own name in documents.
   * @param database the database that holds the collections
   * @param executor runs the operations of repositories
   * @param codecRegistry codecs of the documents and their values
   * @return the setup
   */
  public static RepositorySetup of(MongoDatabase database, ExecutorService executor, CodecRegistry codecRegistry) {
    return new RepositorySetup(database, MoreExecutors.listeningDecorator(executor), codecRegistry);
  }

  MongoDatabase database() {
    return database;
  }

  ListeningExecutorService executor() {
    return executor;
  }

  CodecRegistry codecRegistry() {
    return codecRegistry;
  }

  FieldNamingStrategy fieldNamingStrategy() {
    return OWN_NAME;
  }
}
