#!/usr/bin/env bash
# Starts on this machine the servers that the tests and the web app use, each on localhost at the port
# that application.properties names: MariaDB, Redis, RabbitMQ, a single-node Kafka broker (KRaft) and
# the console stand-in (stubs/console). As root on Debian; installs what is missing; a server that
# already answers is left alone, so it can be run again.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/icode-services
mkdir -p "$RUN"

missing=()
for p in mariadb-server mariadb-client redis-server rabbitmq-server; do
	dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi

wait_for() {
	for _ in $(seq 1 180); do
		if eval "$2" >/dev/null 2>&1; then return 0; fi
		sleep 1
	done
	echo "services: $1 did not start, see $RUN" >&2
	exit 1
}
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
start() { local name=$1; shift; setsid nohup "$@" </dev/null >>"$RUN/$name.log" 2>&1 & }

# MariaDB: table names folded to lower case, as the code upper-cases them
if ! mysqladmin ping --silent >/dev/null 2>&1; then
	printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\n' > /etc/mysql/mariadb.conf.d/99-icode.cnf
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	start mariadb mysqld_safe
	wait_for MariaDB "mysqladmin ping --silent"
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS icode_app CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS icode_default CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS icode_other CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'icode'@'localhost' IDENTIFIED BY 'icode';
CREATE USER IF NOT EXISTS 'icode'@'127.0.0.1' IDENTIFIED BY 'icode';
GRANT ALL ON icode_app.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
GRANT ALL ON icode_default.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
GRANT ALL ON icode_other.* TO 'icode'@'localhost', 'icode'@'127.0.0.1';
SQL

# the console stand-in, on the project's classpath
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/app.cp" >/dev/null
if ! port_open 9090; then
	start console java -cp "$(cat "$RUN/app.cp")" stubs/console/ConsoleServer.java stubs/console/console.json 9090
	wait_for console "port_open 9090"
fi
