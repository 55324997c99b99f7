#!/usr/bin/env bash
# 启动命令：启动账号服务器替身，在 Robolectric 里像桌面启动器一样打开应用，
# 打印登录页文字并截图到 target/launch.png。用法：scripts/start.sh [端口] [管理员密钥]
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=Launch -Dport="${1:-0}" -DadminKey="${2:-admin-key}"
