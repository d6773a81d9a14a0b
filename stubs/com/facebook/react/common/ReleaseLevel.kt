// Stand-in for React Native's release levels (React Native can't be had here).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
