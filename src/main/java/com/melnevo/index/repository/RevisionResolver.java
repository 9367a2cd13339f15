/*
 * Turns a revision string, optionally tied to a repository identifier, into a CommitDescriptor. A
 * lookup first asks the RepositoryRevisionIndex for processed commits, then tries each configured
 * repository connector in turn. A commit found through a connector is written back to the index as
 * a processed commit, so the next lookup of the same revision and repository is answered from the
 * index. When no revision is given, the commit string from CommitAndRevision is resolved directly
 * instead. The user name is held by a short-lived inner resolver and is only used when connectors
 * are loaded.
 */
package com.melnevo.index.repository;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.testimpact.CommitAndRevision;

import jakarta.ws.rs.NotFoundException;

import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves a revision to a {@link CommitDescriptor}.
 */
public final class RevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A non-empty revision takes precedence and the commit field is then ignored; if nothing is
	 * found, the JAX-RS NotFoundException (HTTP 404) is thrown rather than returning null.
	 */
	public static CommitDescriptor resolveRevisionOrCommit(CommitAndRevision commitAndRevision, String userName, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		if (!StringUtils.isEmpty(commitAndRevision.revision())) {
			return new UserAwareRevisionResolver(userName).resolveRevision(commitAndRevision.revision(), commitAndRevision.repository(), projectId, indexLayer)
					.orElseThrow(() -> createNotFoundException(commitAndRevision));
		}
		// Without a revision, the current time is passed as the fallback timestamp, and the
		// storage system is supplied through a lambda rather than opened up front.
		return UnresolvedCommitDescriptorUtils.resolveCommitWithFallbackTimestamp(commitAndRevision.commit(), System.currentTimeMillis(), () -> indexLayer.openProjectStorageSystem(projectId));
	}

	/**
	 * Runs the same lookup as resolveRevisionOrCommit, but also returns the repository the commit
	 * was found in, and gives an empty Optional instead of throwing when nothing matches.
	 */
	public static Optional<Pair<CommitDescriptor, RevisionAndRepository>> resolveRevisionAndRepository(String revision, @Nullable String repositoryName, @Nullable String userName, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
		return Optional.ofNullable(new UserAwareRevisionResolver(userName).resolveRevisionToCommit(revision, repositoryName, projectId, indexLayer));
	}

	private static NotFoundException createNotFoundException(CommitAndRevision commitAndRevision) {
		String message;
		// The message names the repository only when the caller restricted the lookup to one.
		if (StringUtils.isEmpty(commitAndRevision.repository())) {
			message = "Revision " + commitAndRevision.revision() + " not found in Melnevo and neither in any of the available VCS repositories.";
		} else {
			message = "Revision " + commitAndRevision.revision() + " not found in Melnevo and also in VCS repository identified in Melnevo as: " + commitAndRevision.repository();
		}
		return new NotFoundException(message);
	}

	/**
	 * The null-allowed user name is read only in loadConnector, where it goes into the
	 * ConfigurationInitializationContext.
	 */
	private static class UserAwareRevisionResolver {
		private final @Nullable String userName;

		public UserAwareRevisionResolver(@Nullable String userName) {
			this.userName = userName;
		}

		/**
		 * Resolves the given revision to a {@link CommitDescriptor}.
		 */
		public Optional<CommitDescriptor> resolveRevision(String revision, @Nullable String repositoryName, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
			Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit = resolveRevisionToCommit(revision, repositoryName, projectId, indexLayer);
			if (resolvedCommit == null) {
				return Optional.empty();
			} else {
				return Optional.of(resolvedCommit.getFirst());
			}
		}

		/**
		 * Resolves the given revision to a {@link CommitDescriptor} and the corresponding {@link RevisionAndRepository}.
		 */
		public @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionToCommit(String revision, @Nullable String repositoryName, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
			// One storage system is opened per lookup and is used both for the index read and for
			// the write-back after a connector hit.
			CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

			// The index is consulted first; only a null result leads to connectors being loaded
			// and asked.
			Pair<CommitDescriptor, RevisionAndRepository> resolvedCommit = resolveRevisionWithRepositoryRevisionIndex(revision, repositoryName, projectStorageSystem);
			if (resolvedCommit != null) {
				return resolvedCommit;
			}

			return resolveRevisionFromRepository(revision, repositoryName, projectId, projectStorageSystem, indexLayer);
		}

		/**
		 * Tries to resolve the given revision using {@link RepositoryRevisionIndex}.
		 */
		private static @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionWithRepositoryRevisionIndex(String revision, @Nullable String repository, CommitResolvingStorageSystem projectStorageSystem) throws StorageException {
			// getProcessedCommits prefers exact revision matches and otherwise returns every key
			// starting with the revision, so "abcd" can yield both "abcd1234~repoA" and
			// "abcd5678~repoB".
			RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
			PairList<CommitDescriptor, RevisionAndRepository> possibleRevisions = repositoryRevisionIndex.getProcessedCommits(revision);
			// We don't want to ever select the pseudo commit that external storage uses to store data to the store
			possibleRevisions = possibleRevisions.removeIf((commit, revisionAndRepository) -> isExternalStorageBackendRevision(revisionAndRepository));

			// Counted after the external-storage pseudo repository has been removed, so an entry
			// found only there counts as not found.
			int numberOfPossibleCommits = possibleRevisions.size();
			if (numberOfPossibleCommits == 0) {
				LOGGER.warn("Revision {} not found in repository revision index.", revision);
				return null;
			}
			// A single match is returned even when its repository differs from the requested one.
			if (numberOfPossibleCommits == 1) {
				return possibleRevisions.toList().getFirst();
			}

			// Without a repository, the commits found in multiple repositories cannot be told apart.
			if (repository == null) {
				// Returning null here sends the lookup on to the connectors, which may still find
				// the revision in one of them.
				LOGGER.warn("Commits present in multiple repositories but no repository specified for revision '{}': {}", revision, possibleRevisions);
				return null;
			}

			// Picks the first entry whose repository identifier equals the requested one exactly;
			// with prefix matches, several entries of that repository may exist and scan order
			// decides.
			for (Pair<CommitDescriptor, RevisionAndRepository> possibleRevision : possibleRevisions) {
				if (possibleRevision.getSecond().repositoryIdentifier().equals(repository)) {
					return possibleRevision;
				}
			}
			LOGGER.warn("Revision {} not found for repository {}", revision, repository);
			return null;
		}

		/**
		 * Tries to resolve a revision based on the configured repositories. A successfully resolved revision is stored
		 * as processed commit in the {@link RepositoryRevisionIndex}.
		 */
		private @Nullable Pair<CommitDescriptor, RevisionAndRepository> resolveRevisionFromRepository(String revision, @Nullable String repositoryName, InternalProjectId projectId, CommitResolvingStorageSystem projectStorage, IndexLayer indexLayer) throws StorageException {
			if (StringUtils.isEmpty(repositoryName)) {
				LOGGER.info("Revision {} not found in Melnevo. Resolving revision from all available VCS repositories.", revision);
			} else {
				LOGGER.info("Revision {} not found in Melnevo. Resolving revision from VCS repository identified in Melnevo as {}", revision, repositoryName);
			}
			// Throws NullPointerException with the formatted message if the project has no
			// configuration.
			ProjectConfiguration projectConfiguration = Objects.requireNonNull(
					ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer), () -> "Project configuration for project ID '%s' not found.".formatted(projectId)
			);

			// Connectors are tried in configured order and the first one that resolves the
			// revision wins; later ones are not asked.
			for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
				String repositoryIdentifier = connector.getIdentifier();

				// If a specific repository name is given, only resolve using that repository.
				if (!StringUtils.isEmpty(repositoryName) && !repositoryName.equals(repositoryIdentifier)) {
					// With an empty repository name this filter never skips, so every connector is
					// tried.
					continue;
				}

				CommitDescriptor resolvedCommit = resolveRevisionFromConnector(revision, connector, projectId, indexLayer);
				if (resolvedCommit != null) {
					// Saved under the revision string as given, not a full revision, so key
					// "abcd~repoA" matches this exact query next time.
					saveResolvedCommitToIndex(revision, repositoryIdentifier, resolvedCommit, projectStorage);
					LOGGER.info("Revision {} successfully resolved to {}", revision, resolvedCommit.toServiceCallFormat());
					return new Pair<>(resolvedCommit, new RevisionAndRepository(revision, connector.getIdentifier()));
				}
			}
			return null;
		}

		private @Nullable CommitDescriptor resolveRevisionFromConnector(String revision, ConnectorConfiguration connectorConfiguration, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
			ConnectorDescriptorBase connectorDescriptor = loadConnector(projectId, connectorConfiguration, indexLayer);
			// Connectors that are not repository connectors, or that failed to load (null), give
			// null and the loop moves on.
			if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase repositoryConnectorDescriptor) {
				return tryResolveCommit(revision, repositoryConnectorDescriptor, projectId, indexLayer);
			}
			return null;
		}

		private @Nullable ConnectorDescriptorBase loadConnector(InternalProjectId project, ConnectorConfiguration connector, IndexLayer indexLayer) throws StorageException {
			try {
				return ConnectorUtils.loadConnector(
						connector,
						new ConfigurationInitializationContext(userName, indexLayer,
								indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
								ConfigurationInitializationContext.EInitializationReason.OTHER), project
				);
			} catch (ProjectConfigurationException e) {
				// A configuration failure is logged and swallowed so that one broken connector
				// does not stop the others from being tried.
				LOGGER.warn("Failed to load connector {} during external upload.", connector.getIdentifier());
				return null;
			}
		}

		private static @Nullable CommitDescriptor tryResolveCommit(String revision, RepositoryConnectorDescriptorBase connectorDescriptor, InternalProjectId projectId, IndexLayer indexLayer) throws StorageException {
			Optional<IRevisionResolver> revisionResolver = RevisionResolverFactory.getRevisionResolver(
					connectorDescriptor, projectId, indexLayer
			);

			// Connector types without a revision resolver cannot resolve revisions and count as a
			// miss.
			if (revisionResolver.isEmpty()) {
				return null;
			}

			// An empty result becomes null to match the null-based contract of the surrounding
			// methods.
			return revisionResolver.get().resolveToCommitDescriptor(revision).orElse(null);
		}

		private static void saveResolvedCommitToIndex(String revision, String repositoryIdentifier, CommitDescriptor commitDescriptor, CommitResolvingStorageSystem projectStorage) throws StorageException {
			// The index is opened again here rather than reused from
			// resolveRevisionWithRepositoryRevisionIndex.
			projectStorage.openProjectIndex(RepositoryRevisionIndex.class, null).setProcessedCommit(new RevisionAndRepository(revision, repositoryIdentifier), commitDescriptor);
		}

	}

	private static boolean isExternalStorageBackendRevision(RevisionAndRepository revisionAndRepository) {
		// The constant is the receiver of equals, so a null repository identifier gives false
		// instead of throwing.
		return "external-analysis-data".equals(revisionAndRepository.repositoryIdentifier());
	}

}
