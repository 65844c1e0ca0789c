package io.evbenor.core.featureflag

/**
 * Source of feature flags for the controllers. No flag is read yet, so it holds none.
 */
internal class FeatureFlagService
